/*
 * Binds a UserCenterExecutor, JSON arguments and a Cordova callback to a mode, and on run calls
 * one of eight static account operations with all three. Every branch passes the same objects in
 * the same order, so the callback answers whichever operation the mode picks.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class UserCenterCallbackTask implements Runnable
{
    public final int mode;
    public final UserCenterExecutor executor;
    public final JSONArray args;
    public final CallbackContext callback;

    public UserCenterCallbackTask(UserCenterExecutor executor, JSONArray args, CallbackContext callback, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.args = args;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // Modes 0 to 6 each map to one operation. Mode 7, and any value outside 0 to 6, clears the
        // account, so a mistaken mode clears it instead of failing.
        switch (mode)
        {
            case 0: UserCenterExecutor.queryAccount(executor, args, callback); break;
            case 1: UserCenterExecutor.updateAccount(executor, args, callback); break;
            case 2: UserCenterExecutor.submitAccount(executor, args, callback); break;
            case 3: UserCenterExecutor.loadAccount(executor, args, callback); break;
            case 4: UserCenterExecutor.saveAccount(executor, args, callback); break;
            case 5: UserCenterExecutor.syncAccount(executor, args, callback); break;
            case 6: UserCenterExecutor.checkAccount(executor, args, callback); break;
            default: UserCenterExecutor.clearAccount(executor, args, callback); break;
        }
    }
}
