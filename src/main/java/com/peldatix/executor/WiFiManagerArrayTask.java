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
        // Mode 0 connects using the JSON arguments. Any other value disconnects, using the same
        // arguments.
        switch (mode)
        {
            case 0: WiFiManagerExecutor.connectWifi(executor, args); break;
            default: WiFiManagerExecutor.disconnectWifi(executor, args); break;
        }
    }
}
