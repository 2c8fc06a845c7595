/*
 * Runs one ECU data operation on an EcuDataManagerExecutor with the stored JSON arguments when run
 * is called.
 */
package com.peldatix.executor;

import org.json.JSONArray;

public final class EcuDataTask implements Runnable
{
    public final int mode;
    public final EcuDataManagerExecutor executor;
    public final JSONArray args;

    public EcuDataTask(EcuDataManagerExecutor executor, JSONArray args, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.args = args;
    }

    @Override
    public void run()
    {
        // Mode 0 loads and 1 saves. Mode 2 and any other value delete, so an out-of-range mode
        // deletes the data.
        switch (mode)
        {
            case 0: EcuDataManagerExecutor.loadEcuData(executor, args); break;
            case 1: EcuDataManagerExecutor.saveEcuData(executor, args); break;
            default: EcuDataManagerExecutor.deleteEcuData(executor, args); break;
        }
    }
}
