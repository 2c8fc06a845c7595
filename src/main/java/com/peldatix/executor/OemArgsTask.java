/*
 * Queues one OEMBusinessExecutor call that takes only JSON arguments; no callback is stored or
 * passed on. run forwards the executor and args to the static invoke method for opType 0 to 4, and
 * every other value triggers invokeLoginDownload.
 */
package com.peldatix.executor;

import org.json.JSONArray;

public final class OemArgsTask implements Runnable {

    public final int opType;
    public final OEMBusinessExecutor executor;
    public final JSONArray args;

    public OemArgsTask(OEMBusinessExecutor executor, JSONArray args, int opType) {
        this.opType = opType;
        this.executor = executor;
        this.args = args;
    }

    @Override
    public final void run() {
        switch (opType) {
            case 0:
                OEMBusinessExecutor.invokeAppendBPICUrl(executor, args);
                return;
            case 1:
                OEMBusinessExecutor.invokeRepairChildTable(executor, args);
                return;
            case 2:
                OEMBusinessExecutor.invokeShareFileToWechat(executor, args);
                return;
            case 3:
                OEMBusinessExecutor.invokeGetExpertLoginType(executor, args);
                return;
            case 4:
                OEMBusinessExecutor.invokeActivateThird(executor, args);
                return;
            default:
                OEMBusinessExecutor.invokeLoginDownload(executor, args);
        }
    }
}
