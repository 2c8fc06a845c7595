package netutils;

import com.peldatix.executor.CommonPostExecutor;

/**
 * Step with three arguments run on a worker thread, chosen by kind: 3 runs a CommonPost action
 * (target executor, action name, data). Only kind 3 is written here; the start page's kind 11 is
 * not.
 */
public final class BackupDeleteTask implements Runnable {
    public final Object target;
    public final Object first;
    public final Object second;
    public final int kind;

    public BackupDeleteTask(Object target, Object first, Object second, int kind) {
        this.target = target;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                CommonPostExecutor.invokeExecuteMethod((CommonPostExecutor) target, (String) first, (String) second);
                break;
            default:
                throw new IllegalArgumentException("BackupDeleteTask kind " + kind);
        }
    }
}
