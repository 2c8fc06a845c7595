/*
 * Holds a VINScanExecutor, JSON arguments and a callback so run can scan, parse or submit a VIN
 * with them.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class VINScanRequestTask implements Runnable
{
    public final int mode;
    public final VINScanExecutor executor;
    public final JSONArray args;
    public final CallbackContext callback;

    public VINScanRequestTask(VINScanExecutor executor, JSONArray args, CallbackContext callback, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.args = args;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // Mode 0 scans and 1 parses. Mode 2 and every other value submit, so an unknown mode
        // submits the stored arguments.
        switch (mode)
        {
            case 0: VINScanExecutor.scanVin(executor, args, callback); break;
            case 1: VINScanExecutor.parseVin(executor, args, callback); break;
            default: VINScanExecutor.submitVin(executor, args, callback); break;
        }
    }
}
