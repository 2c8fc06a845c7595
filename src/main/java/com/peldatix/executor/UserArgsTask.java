/*
 * Runs a UserCenterExecutor request that carries JSON arguments but no callback. opType 0
 * dispatches sending an SMS code, and any other value dispatches user login, each with the stored
 * executor and args.
 */
package com.peldatix.executor;

import org.json.JSONArray;

public final class UserArgsTask implements Runnable {

    public final int opType;
    public final UserCenterExecutor executor;
    public final JSONArray args;

    public UserArgsTask(UserCenterExecutor executor, JSONArray args, int opType) {
        this.opType = opType;
        this.executor = executor;
        this.args = args;
    }

    @Override
    public final void run() {
        switch (opType) {
            case 0:
                UserCenterExecutor.dispatchSendSmsCode(executor, args);
                return;
            default:
                UserCenterExecutor.dispatchUserLogin(executor, args);
        }
    }
}
