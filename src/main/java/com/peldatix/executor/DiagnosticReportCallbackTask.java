/*
 * Queues a report query, count or clear on a DiagnosticReportExecutor, with a CallbackContext as
 * the only other input.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;

public final class DiagnosticReportCallbackTask implements Runnable
{
    public final int mode;
    public final DiagnosticReportExecutor executor;
    public final CallbackContext callback;

    public DiagnosticReportCallbackTask(DiagnosticReportExecutor executor, CallbackContext callback, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // Only modes 0 and 1 are named, so mode 2 and any unlisted value, negatives included,
        // clear the reports.
        switch (mode)
        {
            case 0: DiagnosticReportExecutor.queryReports(executor, callback); break;
            case 1: DiagnosticReportExecutor.countReports(executor, callback); break;
            default: DiagnosticReportExecutor.clearReports(executor, callback); break;
        }
    }
}
