/*
 * Receives download events for the profile package and, on completion, unzips the file into the
 * version-named directory through a ProfileInstallListener. That listener carries the same task,
 * profile and versions. A download error ends the run through task.reportResult with code
 * "PA8006", and progress is forwarded to the task's callback as stage 3.
 */
package app.profile;

import app.archive.ZipUtils;
import app.download3.DownloadCallbackAdapter;
import com.draronex.settings.ApplicationProfile;
import diag.log.DiagLog;

/**
 * 配置包下载回调
 */
public final class ProfileDownloadListener extends DownloadCallbackAdapter {

    /**
     * Null when no usable profile was installed. It decides whether failures report completion.
     */
    public final ApplicationProfile profile;
    public final String downloadPath;
    public final String oldVersion;
    public final String newVersion;
    public final ProfileConfigControllerTask task;

    public ProfileDownloadListener(ProfileConfigControllerTask task, ApplicationProfile profile, String downloadPath,
                                   String oldVersion, String newVersion) {
        this.task = task;
        this.profile = profile;
        this.downloadPath = downloadPath;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    @Override
    public final boolean isDownloadCanceled() {
        // False means this download is never cancelled from this side.
        return false;
    }

    @Override
    public final void onDownloadCompleted(String filePath) {
        DiagLog.verbose("%s online profile download completed...", "ProfileConfigControllerTask");
        DiagLog.verbose("%s online profile install start...", "ProfileConfigControllerTask");
        // ProfileInstallListener takes newVersion before oldVersion, the reverse of this
        // constructor's order.
        ZipUtils.unzip(filePath, this.downloadPath, new ProfileInstallListener(this.task, filePath, this.downloadPath, this.profile, this.newVersion, this.oldVersion));
    }

    @Override
    public final void onDownloadError(Exception e) {
        DiagLog.errorAlways("%s online profile download error -> %s", "ProfileConfigControllerTask", e != null ? e.getMessage() : "");
        // With a usable current profile, a failed download still ends in onComplete. A null
        // exception is logged with an empty message.
        this.task.reportResult(this.profile != null, "PA8006");
    }

    @Override
    public final void onDownloadProgress(int receivedLength, double totalLength, long contentLength) {
        DiagLog.verbose("%s online profile download percent...%d", "ProfileConfigControllerTask", receivedLength);
        ProgressListener callback = this.task.callback;
        if (callback != null) {
            // The stage 3 payload is receivedLength as passed by the downloader.
            callback.onResult(3, receivedLength);
        }
    }

}
