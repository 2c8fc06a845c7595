package com.peldatix.executor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class CommonFunctionCallbackTask implements CommonFunctionExecutor.OnCallTask
{
    public final int mode;
    public final CommonFunctionExecutor executor;
    public final CallbackContext callback;
    public final JSONArray args;

    /**
     * The argument order picks the mode. Callback before args gives mode 0, which runs
     * initJavascriptContext.
     */
    public CommonFunctionCallbackTask(CommonFunctionExecutor executor, CallbackContext callback, JSONArray args)
    {
        this.mode = 0;
        this.executor = executor;
        this.callback = callback;
        this.args = args;
    }

    /**
     * Args before callback gives mode 1, which runs launchMainActivity. Swapping the arguments at a
     * call site changes the action.
     */
    public CommonFunctionCallbackTask(CommonFunctionExecutor executor, JSONArray args, CallbackContext callback)
    {
        this.mode = 1;
        this.executor = executor;
        this.args = args;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        switch (mode)
        {
            case 0: CommonFunctionExecutor.invokeInitJavascriptContext(executor, callback, args); break;
            default: CommonFunctionExecutor.invokeLaunchMainActivity(executor, args, callback); break;
        }
    }
}
