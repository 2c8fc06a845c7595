/*
 * Runs a UserCenterExecutor request that needs only a Cordova callback, passing the stored
 * executor and callback to a static dispatch method. opType 0 dispatches logout, 1 the activation
 * check, and any other value the third-party account lookup.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;

public final class UserCallTask implements Runnable {

    public final int opType;
    public final UserCenterExecutor executor;
    public final CallbackContext callbackContext;

    public UserCallTask(UserCenterExecutor executor, CallbackContext callbackContext, int opType) {
        this.opType = opType;
        this.executor = executor;
        this.callbackContext = callbackContext;
    }

    @Override
    public final void run() {
        switch (opType) {
            case 0:
                UserCenterExecutor.dispatchUserLogout(executor, callbackContext);
                return;
            case 1:
                UserCenterExecutor.dispatchCheckActivated(executor, callbackContext);
                return;
            default:
                UserCenterExecutor.dispatchGetThirdPartyAccounts(executor, callbackContext);
        }
    }
}
