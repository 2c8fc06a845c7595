/*
 * Routes a JSON argument array to one of fourteen static handlers spread over four executor
 * classes, chosen by a mode number. No executor instance is held, so every target gets the
 * arguments alone.
 */
package com.peldatix.executor;

import org.json.JSONArray;

public final class DiagnosticDispatchTask implements Runnable
{
    public final int mode;
    public final JSONArray args;

    public DiagnosticDispatchTask(JSONArray args, int mode)
    {
        this.mode = mode;
        this.args = args;
    }

    @Override
    public void run()
    {
        // Modes 0 to 8 go to DiagnosticFunctionExecutor and 9 goes to DiagnosticPackageExecutor.
        // Modes 10 and 11 go to EcuDataManagerExecutor and 12 goes to SettingCenterExecutor. Mode
        // 13 and any other value reset settings, so an unexpected mode leads to a settings reset.
        switch (mode)
        {
            case 0: DiagnosticFunctionExecutor.runDiagnosticPackage2(args); break;
            case 1: DiagnosticFunctionExecutor.diagnosticSelectList2(args); break;
            case 2: DiagnosticFunctionExecutor.runDiagnosticPackageTP2(args); break;
            case 3: DiagnosticFunctionExecutor.diagnosticSelectEx2(args); break;
            case 4: DiagnosticFunctionExecutor.diagnosticInputEx2(args); break;
            case 5: DiagnosticFunctionExecutor.diagnosticSelectListEx2(args); break;
            case 6: DiagnosticFunctionExecutor.diagnosticBackEx2(args); break;
            case 7: DiagnosticFunctionExecutor.diagnosticInput2(args); break;
            case 8: DiagnosticFunctionExecutor.diagnosticSelect2(args); break;
            case 9: DiagnosticPackageExecutor.notifyPackageChanged(args); break;
            case 10: EcuDataManagerExecutor.notifyEcuDataLoaded(args); break;
            case 11: EcuDataManagerExecutor.notifyEcuDataSaved(args); break;
            case 12: SettingCenterExecutor.notifySettingChanged(args); break;
            default: SettingCenterExecutor.notifySettingReset(args); break;
        }
    }
}
