/*
 * Starts or stops a VIN scan on the stored executor when run.
 */
package com.peldatix.executor;

public final class VINScanSelectorTask implements Runnable
{
    public final int mode;
    public final VINScanExecutor executor;

    public VINScanSelectorTask(VINScanExecutor executor, int mode)
    {
        this.mode = mode;
        this.executor = executor;
    }

    @Override
    public void run()
    {
        // Only mode 0 starts. Any other value stops the scan.
        switch (mode)
        {
            case 0: VINScanExecutor.startScan(executor); break;
            default: VINScanExecutor.stopScan(executor); break;
        }
    }
}
