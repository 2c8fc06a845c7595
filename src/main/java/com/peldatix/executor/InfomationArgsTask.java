/*
 * Runs one InfomationExecutor request that takes JSON arguments and a Cordova callback. The
 * constructor captures the executor, args, callback and an operation number, and run forwards the
 * first three to the static invoke method chosen by that number. Cases 0 to 6 cover clearing,
 * marking and reading messages, make, model and year queries, and paged messages.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class InfomationArgsTask implements Runnable {

    public final int opType;
    public final InfomationExecutor executor;
    public final JSONArray args;
    public final CallbackContext callbackContext;

    public InfomationArgsTask(InfomationExecutor executor, JSONArray args, CallbackContext callbackContext, int opType) {
        this.opType = opType;
        this.executor = executor;
        this.args = args;
        this.callbackContext = callbackContext;
    }

    @Override
    public final void run() {
        switch (opType) {
            case 0:
                InfomationExecutor.invokeClearMessage(executor, args, callbackContext);
                return;
            case 1:
                InfomationExecutor.invokeMarkMessage(executor, args, callbackContext);
                return;
            case 2:
                InfomationExecutor.invokeReadPushMessage(executor, args, callbackContext);
                return;
            case 3:
                InfomationExecutor.invokeQueryModel(executor, args, callbackContext);
                return;
            case 4:
                InfomationExecutor.invokeQueryMake(executor, args, callbackContext);
                return;
            case 5:
                InfomationExecutor.invokeQueryYear(executor, args, callbackContext);
                return;
            case 6:
                InfomationExecutor.invokeGetPagedMessage(executor, args, callbackContext);
                return;
            // Every value above 6, and any negative one, queries NHTSA safety ratings, so an
            // unlisted opType runs that query instead of throwing.
            default:
                InfomationExecutor.invokeQueryNhtsaSafetyRatings(executor, args, callbackContext);
        }
    }
}
