/*
 * Defers a current-user query or clear on a UserManagerExecutor, forwarding the CallbackContext.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;

public final class UserManagerCallbackTask implements Runnable
{
    public final int mode;
    public final UserManagerExecutor executor;
    public final CallbackContext callback;

    public UserManagerCallbackTask(UserManagerExecutor executor, CallbackContext callback, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // Mode 0 queries. Any other value, such as 1 or -1, clears the current user.
        switch (mode)
        {
            case 0: UserManagerExecutor.queryCurrentUser(executor, callback); break;
            default: UserManagerExecutor.clearCurrentUser(executor, callback); break;
        }
    }
}
