/*
 * Wraps a DataStreamExecutor and a JSON argument array in a Runnable, so one stream-item operation
 * can be handed to anything that accepts a Runnable.
 */
package com.peldatix.executor;

import org.json.JSONArray;

public final class DataStreamArrayTask implements Runnable
{
    public final int mode;
    public final DataStreamExecutor executor;
    public final JSONArray args;

    public DataStreamArrayTask(DataStreamExecutor executor, JSONArray args, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.args = args;
    }

    @Override
    public void run()
    {
        // Modes 0 to 2 select, update and record items. Every other value, such as 3 or -1, loads
        // them.
        switch (mode)
        {
            case 0: DataStreamExecutor.selectStreamItems(executor, args); break;
            case 1: DataStreamExecutor.updateStreamItems(executor, args); break;
            case 2: DataStreamExecutor.recordStreamItems(executor, args); break;
            default: DataStreamExecutor.loadStreamItems(executor, args); break;
        }
    }
}
