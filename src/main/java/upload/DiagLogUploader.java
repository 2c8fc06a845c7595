package upload;

import com.draronex.appcore.backup.diagnosis.log.DiagLogBackups;
import com.draronex.dcloud.service.CloudServices;

import diag.log.DiagLog;
import widget.StringCodec;

/**
 * Sends one diagnostic log record to the cloud, or keeps it with the backup service when that is
 * not possible now (same path as IMMODiagLogBackupsHelper.reportOrBackupImmoLog).
 */
public final class DiagLogUploader {

    private DiagLogUploader() {
    }

    /**
     * 0 when the online report succeeds or the record is stored for a later backup run, 10001 when
     * it is neither sent nor stored.
     */
    public static int upload(DiagLogBackups data) {
        if (StringCodec.canReportOnline()) {
            // A record built without a parameter gets it from its log path first.
            if (data.parameter == null) {
                data.analyzeReportDiagnosticLogParameterByDiagLogPath();
            }
            if (StringCodec.isSuccess("BKP DIAG log", CloudServices.getInstance().getLogSvc().reportDiagnosticLog(data.parameter))) {
                DiagLog.infoAlways("%s success => %s", "BKP DIAG log", data.parameter.Guid);
                return 0;
            }
        }
        return StringCodec.saveBackup("BKP DIAG log", false, data.convert2BackupData());
    }
}
