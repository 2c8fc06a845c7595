package com.peldatix.executor;

import org.json.JSONArray;

public final class WiFiManagerArrayTask implements Runnable
{
    public final int mode;
    public final WiFiManagerExecutor executor;
    public final JSONArray args;

    public WiFiManagerArrayTask(WiFiManagerExecutor executor, JSONArray args, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.args = args;
    }

    @Override
    public void run()
    {
        // Mode 0 sets the Wi-Fi state from the JSON arguments. Any other value connects, using the
        // same arguments.
        switch (mode)
        {
            case 0: WiFiManagerExecutor.setWifiStateFrom(executor, args); break;
            default: WiFiManagerExecutor.connectWifiFrom(executor, args); break;
        }
    }
}
