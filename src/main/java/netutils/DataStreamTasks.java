package netutils;

import com.peldatix.executor.CommonFunctionExecutor;

/**
 * Argument-free CommonFunctionExecutor steps handed to submitInThreadPool, chosen by kind:
 * 0 shows the system upgrade, 1 adds the menu path.
 */
public final class DataStreamTasks implements Runnable {
    public static final DataStreamTasks showSystemUpgradeTask = new DataStreamTasks(0);
    public static final DataStreamTasks addMenuPathTask = new DataStreamTasks(1);

    public final int kind;

    public DataStreamTasks(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CommonFunctionExecutor.invokeShowSystemUpgrade();
                break;
            default:
                CommonFunctionExecutor.invokeAddMenuPath();
        }
    }
}
