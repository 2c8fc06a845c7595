/*
 * Callback object for CommonFunctionExecutor that passes its stored executor to a static method
 * when run. opType 0 calls invokeGetMaintainDoc, and any other value calls invokeEnterMainPage.
 */
package com.peldatix.executor;

public final class CommonCallTask implements CommonFunctionExecutor.OnCallTask {

    public final int opType;
    public final CommonFunctionExecutor executor;

    public CommonCallTask(CommonFunctionExecutor executor, int opType) {
        this.opType = opType;
        this.executor = executor;
    }

    @Override
    public final void run() {
        switch (opType) {
            case 0:
                CommonFunctionExecutor.invokeGetMaintainDoc(executor);
                return;
            default:
                CommonFunctionExecutor.invokeEnterMainPage(executor);
        }
    }
}
