/*
 * Captures an Upgrade4DiagnosisExecutor, its JSON arguments and its Cordova callback together with
 * an operation number, so the chosen call can run later on whichever thread executes the Runnable.
 * run hands all three values unchanged to the executor's static call method for that number.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * Runnable for Upgrade4DiagnosisExecutor calls. 0 cancels the download, 1 downloads and installs a
 * package, and any other value gets the selected package version update info.
 */
public final class Upgrade4DiagnosisTask implements Runnable {

    public final int opType;
    public final Upgrade4DiagnosisExecutor executor;
    public final JSONArray args;
    public final CallbackContext callbackContext;

    public Upgrade4DiagnosisTask(Upgrade4DiagnosisExecutor executor, JSONArray args, CallbackContext callbackContext, int opType) {
        this.opType = opType;
        this.executor = executor;
        this.args = args;
        this.callbackContext = callbackContext;
    }

    @Override
    public final void run() {
        // Only 0 and 1 touch the download; anything else, negative numbers included, reaches the
        // version-info request.
        switch (opType) {
            case 0:
                Upgrade4DiagnosisExecutor.callDownloadCancel(executor, args, callbackContext);
                return;
            case 1:
                Upgrade4DiagnosisExecutor.callDownloadAndInstallPackage(executor, args, callbackContext);
                return;
            default:
                Upgrade4DiagnosisExecutor.callGetSelectedPackageVersionUpdateInfo(executor, args, callbackContext);
        }
    }
}
