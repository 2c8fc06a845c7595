/*
 * Defers a load, create or open of a report, passing the executor, arguments and callback to
 * DiagnosticReportExecutor when run. One constructor takes an explicit mode, and the other fixes
 * the mode at 2.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class DiagnosticReportRequestTask implements Runnable
{
    public final int mode;
    public final DiagnosticReportExecutor executor;
    public final CallbackContext callback;
    public final JSONArray args;

    /**
     * Mode 0 loads and 1 creates. Mode 2 or any other value opens the report.
     */
    public DiagnosticReportRequestTask(DiagnosticReportExecutor executor, JSONArray args, CallbackContext callback, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.args = args;
        this.callback = callback;
    }

    /**
     * Putting the callback before args selects this overload, which sets mode 2 so run opens the
     * report. The order of the last two parameters decides which constructor is bound.
     */
    public DiagnosticReportRequestTask(DiagnosticReportExecutor executor, CallbackContext callback, JSONArray args)
    {
        this.mode = 2;
        this.executor = executor;
        this.callback = callback;
        this.args = args;
    }

    @Override
    public void run()
    {
        switch (mode)
        {
            case 0: DiagnosticReportExecutor.loadReport(executor, args, callback); break;
            case 1: DiagnosticReportExecutor.createReport(executor, args, callback); break;
            // openReport takes the callback before the arguments, unlike the other two calls in
            // this switch.
            default: DiagnosticReportExecutor.openReport(executor, callback, args); break;
        }
    }
}
