/*
 * Owns a HandlerThread and the BackupHandler on its looper; onStart creates both and onStop quits
 * the thread. A completed login, when the machine is running and not busy, sets the busy flag and
 * posts message 4096, which runs the full backup chain, and the handler clears the flag when done.
 * saveEntry inserts a BackupsEntry into backup_data through the handler's DAO and needs onStart to
 * have run first.
 */
package backup;

import android.content.ContentValues;
import android.os.HandlerThread;

import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.result.LoginResult;
import com.draronex.diagnostic.framework.BaseMachine;
import com.draronex.settings.NetworkStateManager;

import diag.log.DiagLog;
import app.update.SessionManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 备份服务
 */
public final class BackupService extends BaseMachine implements SessionManager.LoginListener {

    public HandlerThread thread;
    public BackupHandler handler;
    public NetworkStateManager settings;   // 状态设置
    /**
     * Set true before 4096 is posted, and set false by the handler after each message or by
     * onStop. While it is true, login triggers are dropped.
     */
    public AtomicBoolean busy; // 是否忙碌标识

    /**
     * 保存备份数据
     *
     * @param entry 要保存的备份数据
     */
    public final boolean saveEntry(BackupsEntry entry) {
        // Returns true when entry is null or a row with the same Guid already exists, since
        // nothing needs inserting in either case.
        boolean saveStatus = true;
        if (handler == null) {
            // Handler为空，无法执行处理，也无法保存数据
            return false;
        }

        // 准备备份数据库对象
        handler.prepareDatabase();
        DiagnosticReportDao database = handler.database;
        if (database == null) {
            saveStatus = false;
        } else {
            long dbStatus = 0;
            if (entry != null) {
                // 已存在相同Guid的数据，则不执行保存
                if (database.findBackup(entry.Guid) == null) {
                    // 数据不存在，则进行保存
                    try {
                        ContentValues values = new ContentValues();
                        values.put("Guid", entry.Guid);
                        values.put("BusinessType", entry.BusinessType);
                        values.put("BusinessData", entry.BusinessData);
                        values.put("CreateTime", Long.valueOf(entry.CreateTime));
                        values.put("TryTimes", Integer.valueOf(entry.TryTimes));
                        values.put("BackupState", Integer.valueOf(entry.BackupState));
                        values.put("BackupTime", Long.valueOf(entry.BackupTime));
                        // insert returns -1 on failure, and an exception is mapped to -1 as well,
                        // so both cases make the method return false.
                        dbStatus = database.getDatabase().insert("backup_data", null, values);
                    } catch (Exception e) {
                        e.printStackTrace();
                        dbStatus = -1;
                    }
                    saveStatus = dbStatus != -1;
                }
            }
        }
        return saveStatus;
    }// end of saveEntry method

    public BackupService(NetworkStateManager settings) {
        this.settings = settings;
        this.busy = new AtomicBoolean(false);
    }

    /**
     * 执行回调开启处理
     */
    @Override
    public final void onStart() {
        thread = new HandlerThread(BackupService.class.getSimpleName() + "$1");
        thread.start();
        // Must follow thread.start(), since getLooper only yields a looper once the thread is
        // started.
        handler = new BackupHandler(thread.getLooper(), this);
    }

    @Override
    public final void onStop() {
        if (thread != null) {
            // quit discards messages not yet delivered, so the handler may never clear busy;
            // onStop resets it here instead.
            thread.quit();
        }
        if (busy != null) {
            busy.set(false);
        }
    }// end of onStop method

    @Override
    public final void loginCompleted(OperatingResult<LoginResult> result) {
        // 批量数据不匹配的备份
        if (!isRunning()) {
            DiagLog.errorAlways("%s simple data fail, it is not running.", "BKP");
            return;
        }
        boolean isBusy = busy != null && busy.get();
        if (isBusy) {
            DiagLog.verbose("%s simple data fail, it is busy now.", "BKP");
            return;
        }
        busy.set(true);
        // Message 4096 starts at the version report and falls through to event backup and data
        // backup.
        handler.sendEmptyMessage(4096);
    }// end of loginCompleted method
}
