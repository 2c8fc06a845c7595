/*
 * Carries a Cordova callback and JSON arguments, with no executor, to one of four static
 * report-file calls chosen by the mode.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class DiagnosticReportCallTask implements Runnable
{
    public final int mode;
    public final CallbackContext callback;
    public final JSONArray args;

    public DiagnosticReportCallTask(CallbackContext callback, JSONArray args, int mode)
    {
        this.mode = mode;
        this.callback = callback;
        this.args = args;
    }

    @Override
    public void run()
    {
        // Mode 0 reads, 1 writes and 2 removes. Mode 3 or any other value lists the report files.
        switch (mode)
        {
            case 0: DiagnosticReportExecutor.readReportFile(callback, args); break;
            case 1: DiagnosticReportExecutor.writeReportFile(callback, args); break;
            case 2: DiagnosticReportExecutor.removeReportFile(callback, args); break;
            default: DiagnosticReportExecutor.listReportFiles(callback, args); break;
        }
    }
}
