/*
 * Packages a DataStreamExecutor with a mode number as a Runnable. When run, the mode picks one of
 * eight stream control calls that take no arguments.
 */
package com.peldatix.executor;

public final class DataStreamSelectorTask implements Runnable
{
    public final int mode;
    public final DataStreamExecutor executor;

    public DataStreamSelectorTask(DataStreamExecutor executor, int mode)
    {
        this.mode = mode;
        this.executor = executor;
    }

    @Override
    public void run()
    {
        // Modes 0 to 6 each map to one call. Mode 7, and any value outside 0 to 6 including
        // negatives, closes the stream, so a mistyped mode closes it instead of failing.
        switch (mode)
        {
            case 0: DataStreamExecutor.startStream(executor); break;
            case 1: DataStreamExecutor.stopStream(executor); break;
            case 2: DataStreamExecutor.pauseStream(executor); break;
            case 3: DataStreamExecutor.resumeStream(executor); break;
            case 4: DataStreamExecutor.refreshStream(executor); break;
            case 5: DataStreamExecutor.clearStream(executor); break;
            case 6: DataStreamExecutor.saveStream(executor); break;
            default: DataStreamExecutor.closeStream(executor); break;
        }
    }
}
