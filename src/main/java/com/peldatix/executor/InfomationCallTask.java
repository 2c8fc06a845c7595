/*
 * Callback-only counterpart of InfomationArgsTask, with no JSON arguments involved. run passes the
 * stored executor and callback to invokeGetMessage for opType 0 and to invokeGetNoReadMessageCount
 * for every other value.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;

public final class InfomationCallTask implements Runnable {

    public final int opType;
    public final InfomationExecutor executor;
    public final CallbackContext callbackContext;

    public InfomationCallTask(InfomationExecutor executor, CallbackContext callbackContext, int opType) {
        this.opType = opType;
        this.executor = executor;
        this.callbackContext = callbackContext;
    }

    @Override
    public final void run() {
        switch (opType) {
            case 0:
                InfomationExecutor.invokeGetMessage(executor, callbackContext);
                return;
            default:
                InfomationExecutor.invokeGetNoReadMessageCount(executor, callbackContext);
        }
    }
}
