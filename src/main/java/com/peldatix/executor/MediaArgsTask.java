/*
 * Defers a MediaManagerExecutor call that needs JSON arguments and a callback. run routes the
 * executor, args and callback to runQueryFaultLight for 0, runGetShowDetailById for 1 and
 * runQueryCarouselsImage for any other opType. The fields are final, so one task always makes the
 * same request with the same arguments.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class MediaArgsTask implements Runnable {

    public final int opType;
    public final MediaManagerExecutor executor;
    public final JSONArray args;
    public final CallbackContext callbackContext;

    public MediaArgsTask(MediaManagerExecutor executor, JSONArray args, CallbackContext callbackContext, int opType) {
        this.opType = opType;
        this.executor = executor;
        this.args = args;
        this.callbackContext = callbackContext;
    }

    @Override
    public final void run() {
        switch (opType) {
            case 0:
                MediaManagerExecutor.runQueryFaultLight(executor, args, callbackContext);
                return;
            case 1:
                MediaManagerExecutor.runGetShowDetailById(executor, args, callbackContext);
                return;
            default:
                MediaManagerExecutor.runQueryCarouselsImage(executor, args, callbackContext);
        }
    }
}
