/*
 * Opens or closes the Wi-Fi system through a WiFiManagerExecutor when run, as chosen by the mode.
 */
package com.peldatix.executor;

public final class WiFiManagerSelectorTask implements Runnable
{
    public final int mode;
    public final WiFiManagerExecutor executor;

    public WiFiManagerSelectorTask(WiFiManagerExecutor executor, int mode)
    {
        this.mode = mode;
        this.executor = executor;
    }

    @Override
    public void run()
    {
        // Mode 0 opens. Every nonzero value, negatives included, closes.
        switch (mode)
        {
            case 0: WiFiManagerExecutor.openWifiSystemFrom(executor); break;
            default: WiFiManagerExecutor.closeWifiSystemFrom(executor); break;
        }
    }
}
