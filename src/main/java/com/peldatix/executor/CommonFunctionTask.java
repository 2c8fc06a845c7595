/*
 * Defers one of five common-function calls as an OnCallTask of CommonFunctionExecutor. The
 * constructor stores the executor, the JSON arguments and a mode. When run, the task passes the
 * same executor and arguments to the static invoke method that the mode selects.
 */
package com.peldatix.executor;

import org.json.JSONArray;

public final class CommonFunctionTask implements CommonFunctionExecutor.OnCallTask
{
    public final int mode;
    public final CommonFunctionExecutor executor;
    public final JSONArray args;

    /**
     * The mode is not checked here, so a wrong value only shows up when run lands in the default
     * branch.
     */
    public CommonFunctionTask(CommonFunctionExecutor executor, JSONArray args, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.args = args;
    }

    @Override
    public void run()
    {
        // Modes outside 0 to 3, negatives included, all fall through to printPdf.
        switch (mode)
        {
            case 0: CommonFunctionExecutor.invokeSendEmail(executor, args); break;
            case 1: CommonFunctionExecutor.invokeDownload(executor, args); break;
            case 2: CommonFunctionExecutor.invokeOpenApp(executor, args); break;
            case 3: CommonFunctionExecutor.invokeGetResDownloadInfo(executor, args); break;
            default: CommonFunctionExecutor.invokePrintPdf(executor, args); break;
        }
    }
}
