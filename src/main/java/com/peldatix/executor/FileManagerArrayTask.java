/*
 * Pairs a FileManagerExecutor with JSON arguments and a mode for a later copy, move, delete or
 * rename.
 */
package com.peldatix.executor;

import org.json.JSONArray;

public final class FileManagerArrayTask implements Runnable
{
    public final int mode;
    public final FileManagerExecutor executor;
    public final JSONArray args;

    public FileManagerArrayTask(FileManagerExecutor executor, JSONArray args, int mode)
    {
        this.mode = mode;
        this.executor = executor;
        this.args = args;
    }

    @Override
    public void run()
    {
        // Modes 0, 1 and 2 copy, move and delete. Mode 3 and every other value rename the file
        // with the same arguments.
        switch (mode)
        {
            case 0: FileManagerExecutor.copyFile(executor, args); break;
            case 1: FileManagerExecutor.moveFile(executor, args); break;
            case 2: FileManagerExecutor.deleteFile(executor, args); break;
            default: FileManagerExecutor.renameFile(executor, args); break;
        }
    }
}
