package sequential;

import android.content.Context;

import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.appcore.backup.diagnosis.report.DiagReportBackups;

import java.io.File;

import backup.BackupRecord;
import widget.StringCodec;

/**
 * Path joins, the app log and cache folders, and the hand-off of report and VIN backups.
 */
public final class BackupPaths {

    /**
     * Joins with one separator between parts: ("/a/", "b") gives "/a/b".
     */
    public static String combinePath(String dir, String name) {
        if (dir.endsWith(File.separator)) {
            return dir + name;
        }
        return dir + File.separator + name;
    }

    public static String joinPath(String dir, String name) {
        return combinePath(dir, name);
    }

    public static String buildPath(String base, String dir, String name) {
        return combinePath(combinePath(base, dir), name);
    }

    /**
     * {@code <filesDir>/Diagnosis/logs}: the app's running logs.
     */
    public static String getLogDir(Context context) {
        return buildPath(context.getFilesDir().getPath(), "Diagnosis", "logs");
    }

    /**
     * {@code <filesDir>/Diagnosis/logs_archived}: logs already packed.
     */
    public static String getArchivedLogDir(Context context) {
        return buildPath(context.getFilesDir().getPath(), "Diagnosis", "logs_archived");
    }

    /**
     * The app's cache folder, which getAppCache measures and clearAppCache empties.
     */
    public static String getBackupPath(Context context) {
        return context.getCacheDir().getPath();
    }

    /**
     * Stores the record for the backup run; startNow starts the run on any network, otherwise it
     * waits for Wi-Fi or the next login.
     */
    public static void backup(BackupRecord record, boolean startNow) {
        BackupsEntry entry = record.convert2BackupData();
        StringCodec.saveBackup("BKP " + entry.BusinessType, !startNow, entry);
    }

    public static void execute(DiagReportBackups backups, boolean startNow) {
        backup(backups, startNow);
    }
}
