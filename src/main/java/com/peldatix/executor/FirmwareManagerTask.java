/*
 * Holds a FirmwareManagerExecutor and a mode and, when run, checks for firmware, updates it or
 * cancels an update.
 */
package com.peldatix.executor;

public final class FirmwareManagerTask implements Runnable
{
    public final int mode;
    public final FirmwareManagerExecutor executor;

    public FirmwareManagerTask(FirmwareManagerExecutor executor, int mode)
    {
        this.mode = mode;
        this.executor = executor;
    }

    @Override
    public void run()
    {
        // Mode 0 checks and 1 updates. Every other value cancels the update.
        switch (mode)
        {
            case 0: FirmwareManagerExecutor.checkFirmware(executor); break;
            case 1: FirmwareManagerExecutor.updateFirmware(executor); break;
            default: FirmwareManagerExecutor.cancelFirmwareUpdate(executor); break;
        }
    }
}
