package netutils;

import android.text.TextUtils;

import com.peldatix.executor.CommonPostExecutor;
import com.draronex.settings.SessionState;

import app.profile.ConfigSyncTask;
import app.profile.ProgressListener;

/**
 * Step with three arguments run on a worker thread, chosen by kind: 3 runs a CommonPost action
 * (target executor, action name, data); 11 is the start page's client config sync (target
 * progress listener, serial number, session), which runs only for a device with a serial number.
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
            case 11:
                if (!TextUtils.isEmpty((String) first)) {
                    new ConfigSyncTask((SessionState) second, (ProgressListener) target, 0).run();
                }
                break;
            default:
                throw new IllegalArgumentException("BackupDeleteTask kind " + kind);
        }
    }
}
