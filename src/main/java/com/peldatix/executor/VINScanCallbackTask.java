/*
 * Queues either a query of the VIN scan state or a cancel on a VINScanExecutor, passing the
 * callback through.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;

public final class VINScanCallbackTask implements Runnable
{
    public final int mode;
    public final VINScanExecutor executor;
    public final CallbackContext callback;

    public VINScanCallbackTask(VINScanExecutor executor, CallbackContext callback, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // Mode 0 queries the state. Every other value cancels the scan.
        switch (mode)
        {
            case 0: VINScanExecutor.queryScanState(executor, callback); break;
            default: VINScanExecutor.cancelScan(executor, callback); break;
        }
    }
}
