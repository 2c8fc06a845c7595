/*
 * Binds a DiagnosticFunctionExecutor, JSON arguments and a Cordova CallbackContext to a mode, so
 * run can later start one of three diagnostic actions. Each target gets the executor, arguments
 * and callback in that order, so the callback travels with the task to whichever action runs.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class DiagnosticFunctionTask implements Runnable
{
    public final int mode;
    public final DiagnosticFunctionExecutor executor;
    public final JSONArray args;
    public final CallbackContext callback;

    /**
     * The callback is stored as given. The task never uses it itself and only hands it on during
     * run.
     */
    public DiagnosticFunctionTask(DiagnosticFunctionExecutor executor, JSONArray args, CallbackContext callback, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.args = args;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // Mode 0 opens the URL and 1 runs the package. Anything else, including out-of-range values,
        // runs the link package.
        switch (mode)
        {
            case 0: DiagnosticFunctionExecutor.openUrl2(executor, args, callback); break;
            case 1: DiagnosticFunctionExecutor.runDiagnosticPackageEx2(executor, args, callback); break;
            default: DiagnosticFunctionExecutor.runDiagnosticLinkPackageEX2(executor, args, callback); break;
        }
    }
}
