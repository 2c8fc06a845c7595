/*
 * Defers one of sixteen user operations on a UserManagerExecutor, carrying the JSON arguments and
 * a Cordova callback to the call the mode selects. One constructor takes the mode directly. The
 * other is told apart by its callback-before-args order and fixes mode 4, so run reaches
 * selectUser.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class UserManagerTask implements Runnable
{
    public final int mode;
    public final UserManagerExecutor executor;
    public final CallbackContext callback;
    public final JSONArray args;

    public UserManagerTask(UserManagerExecutor executor, JSONArray args, CallbackContext callback, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.args = args;
        this.callback = callback;
    }

    /**
     * Swapping callback and args at a call site binds this overload and forces mode 4 with no
     * explicit mode argument.
     */
    public UserManagerTask(UserManagerExecutor executor, CallbackContext callback, JSONArray args)
    {
        this.mode = 4;
        this.executor = executor;
        this.callback = callback;
        this.args = args;
    }

    @Override
    public void run()
    {
        // Modes 0 to 14 each name a single operation. Mode 15 and any out-of-range value,
        // negatives included, reset the user.
        switch (mode)
        {
            case 0: UserManagerExecutor.addUser(executor, args, callback); break;
            case 1: UserManagerExecutor.removeUser(executor, args, callback); break;
            case 2: UserManagerExecutor.updateUser(executor, args, callback); break;
            case 3: UserManagerExecutor.queryUser(executor, args, callback); break;
            // selectUser is the only call here that takes the callback before the arguments,
            // matching the overload that produces mode 4.
            case 4: UserManagerExecutor.selectUser(executor, callback, args); break;
            case 5: UserManagerExecutor.loadUser(executor, args, callback); break;
            case 6: UserManagerExecutor.saveUser(executor, args, callback); break;
            case 7: UserManagerExecutor.syncUser(executor, args, callback); break;
            case 8: UserManagerExecutor.checkUser(executor, args, callback); break;
            case 9: UserManagerExecutor.fetchUser(executor, args, callback); break;
            case 10: UserManagerExecutor.switchUser(executor, args, callback); break;
            case 11: UserManagerExecutor.importUser(executor, args, callback); break;
            case 12: UserManagerExecutor.exportUser(executor, args, callback); break;
            case 13: UserManagerExecutor.renameUser(executor, args, callback); break;
            case 14: UserManagerExecutor.verifyUser(executor, args, callback); break;
            default: UserManagerExecutor.resetUser(executor, args, callback); break;
        }
    }
}
