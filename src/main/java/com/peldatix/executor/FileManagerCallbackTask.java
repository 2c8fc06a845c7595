/*
 * Defers a file list or clear on a FileManagerExecutor, handing the CallbackContext through to it.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;

public final class FileManagerCallbackTask implements Runnable
{
    public final int mode;
    public final FileManagerExecutor executor;
    public final CallbackContext callback;

    public FileManagerCallbackTask(FileManagerExecutor executor, CallbackContext callback, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // Only mode 0 lists files. Any nonzero value, negatives included, clears them.
        switch (mode)
        {
            case 0: FileManagerExecutor.listFiles(executor, callback); break;
            default: FileManagerExecutor.clearFiles(executor, callback); break;
        }
    }
}
