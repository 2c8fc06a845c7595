package storage;

import android.content.Context;

import com.draronex.appcore.backup.diagnosis.DiagBizBackups;
import com.draronex.diagnostic.download.DownloadTask;

import java.io.File;

import app.storage.DiagnosisDirs;
import widget.StringCodec;

/**
 * The data-stream folders, the VIN scan file, the pooled download task and the business data
 * backup.
 */
public final class StoragePaths {

    public static String getRecordFolder(Context context) {
        return paths.StoragePaths.getDataStreamRecordsDir(context);
    }

    public static String getCsvFolder(Context context) {
        return paths.StoragePaths.getDataStreamCsvDir(context);
    }

    public static String getExportFolder(Context context) {
        return paths.StoragePaths.getDataStreamCsvViewDir(context);
    }

    /**
     * {@code <filesDir>/DRARONEX/VinScan/<vin>}: the scan path last reported for the VIN.
     */
    public static String getVinScanPath(Context context, String vin) {
        return DiagnosisDirs.getDraronexDir(context) + File.separator + "VinScan" + File.separator + vin;
    }

    public static DownloadTask obtainTask(String url) {
        return t.c_2.l(url);
    }

    /**
     * Stores the record for the backup run; without delayedBackup the run starts on any network,
     * else only on Wi-Fi. 0 when stored, else StringCodec.saveBackup's code.
     */
    public static int submitBackup(DiagBizBackups backups, boolean delayedBackup) {
        backups.allowDelayedBackup = delayedBackup ? 1 : 0;
        return StringCodec.saveBackup("BKP biz data", delayedBackup, backups.convert2BackupData());
    }
}
