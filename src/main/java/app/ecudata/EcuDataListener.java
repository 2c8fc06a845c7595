package app.ecudata;

import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.dcloud.result.EcuListFileResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.UserScoreResult;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

/**
 * Receives the results of EcuDataManager: cloud file list, download notification, score, local
 * backups, upload notification, and the state of each ECU data file download.
 */
public interface EcuDataListener {
    void onECUDataListFileCompleted(StateResult<EcuListFileResult> result);

    void onECUDataDownloadNotificationCompleted(StateResult<String> result);

    void onECUDataScoreCompleted(StateResult<UserScoreResult> result);

    void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> result);

    void onECUDataUpdateNotificationCompleted(StateResult<String> result);

    void onECUDataFileDownloadStateChanged(DownloadTask task, DownloadNotification notification);
}
