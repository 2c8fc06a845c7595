/*
 * Holds a DiagnosticReportExecutor, a JSON argument array and a mode. When run, it performs one
 * report operation that takes no callback.
 */
package com.peldatix.executor;

import org.json.JSONArray;

public final class DiagnosticReportArrayTask implements Runnable
{
    public final int mode;
    public final DiagnosticReportExecutor executor;
    public final JSONArray args;

    public DiagnosticReportArrayTask(DiagnosticReportExecutor executor, JSONArray args, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.args = args;
    }

    @Override
    public void run()
    {
        // Mode 0 saves, 1 deletes and 2 renames. Mode 3 and every other value export, so an
        // unknown mode exports the report.
        switch (mode)
        {
            case 0: DiagnosticReportExecutor.saveReport(executor, args); break;
            case 1: DiagnosticReportExecutor.deleteReport(executor, args); break;
            case 2: DiagnosticReportExecutor.renameReport(executor, args); break;
            default: DiagnosticReportExecutor.exportReport(executor, args); break;
        }
    }
}
