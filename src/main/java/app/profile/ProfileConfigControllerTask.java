/*
 * Checks the locally installed profile, then asks the cloud auth service for the current
 * configuration package and starts a download when the local copy is missing, unusable or out of
 * date. run reports numbered stages to the ProgressListener: 1 at start, then 0 with the
 * start-page logo when a usable profile exists. ProfileDownloadListener and ProfileInstallListener
 * continue the chain asynchronously and read this task's public callback and profileStore fields.
 * Each branch that stops here calls reportResult, and the listeners call it after a download or
 * install step.
 */
package app.profile;

import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;
import prefs.PreferenceStore;
import app.storage.ProfilePaths;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.X2ConfigInfoResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.SessionState;
import app.download3.HttpDownloader;
import app.download3.TimeoutLevel;
import diag.log.DiagLog;

import java.io.File;

/**
 * 在线Profile配置管理
 */
public final class ProfileConfigControllerTask implements Runnable {

    /**
     * May be null. Every use copies it to a local and checks it first, here and in both listeners.
     */
    public ProgressListener callback;
    /**
     * Supplies the installed profile through appInfo and the network state. ProfileInstallListener
     * also copies its user and devices into the new profile.
     */
    public SessionState profileStore;

    public ProfileConfigControllerTask(SessionState profileStore, ProgressListener listener) {
        this.profileStore = profileStore;
        this.callback = listener;
    }

    @Override
    public final void run() {

        Log.d("ProfileConfigControllerTask", "ProfileConfigControllerTask start run....");

        // Reading the field once keeps the null check and the call on the same reference.
        ProgressListener callback = this.callback;
        if (callback != null) {
            callback.onResult(1, "");
        }

        // ProfileInstallListener writes this key only after a new profile has been saved.
        String currentVerString = PreferenceStore.getInstance().getString("ProVersion");
        ApplicationProfile currentProfile = null;

        // Only a stored version with the "28-" prefix is loaded. Any other value, including none,
        // deletes the whole profile directory and leaves currentProfile null, which forces a
        // download.
        if (!TextUtils.isEmpty(currentVerString) && currentVerString.startsWith("28-")) {

            //有效性验证
            currentProfile = this.profileStore.appInfo.loadProfile();
            // A profile without a user profile counts as absent, so a later failure reports
            // onMessage instead of onComplete.
            if (currentProfile != null && currentProfile.getUserProfile() == null) {
                currentProfile = null;
            }
        } else {
            //清除已安装的本地配置包
            String profileDir = ProfilePaths.getProfileDir(AppContext.getContext());
            FileUtils.deleteDirectory(profileDir);
        }

        // Lets the UI show the existing start-page logo before the network request finishes.
        if (currentProfile != null && currentProfile.getModelProfile() != null) {
            ProgressListener callback2 = this.callback;
            if (callback2 != null) {
                callback2.onResult(0, currentProfile.getModelProfile().getStartPageLogo());
            }
        }

        // With no network, the outcome depends only on the local profile: onComplete if it is
        // usable, otherwise onMessage with a null error.
        if (this.profileStore.isNetworkReady()) {

            DiagLog.verbose("%s online profile request start...%s|%s", "ProfileConfigControllerTask", "28-", currentVerString);
            StateResult<X2ConfigInfoResult> result = CloudServices.getInstance().getAuthSvc().getX2ConfigInfo();
            DiagLog.verbose("%s online profile request end...", "ProfileConfigControllerTask");

            // In every failure branch, success is currentProfile != null, so a usable local
            // profile hides the error code. Example: code 500 with a local profile gives
            // onComplete; without one it gives onMessage("PS500", "").
            if (result == null) {
                Log.e("ProfileConfigControllerTask", "online profile request error,result is Empty");
                reportResult(currentProfile != null, "PA8001");
            } else if (!result.isSuccess()) {
                Log.e("ProfileConfigControllerTask", "online profile request error code=" + result.code);
                reportResult(currentProfile != null, "PS" + result.code);
            } else if (result.data == null || result.data.isEmpty()) {
                Log.e("ProfileConfigControllerTask", "online profile request data is null");
                reportResult(currentProfile != null, "PA8002");
            } else {

                // The version is the prefix plus the server md5, and it also names the install
                // directory. For md5 "abc" this gives <profileDir>/28-abc.
                String newVersion = "28-" + ((X2ConfigInfoResult) result.data).md5;
                final String profileDownloadPath = ProfilePaths.getProfileDir(AppContext.getContext()) + File.separator + newVersion;

                // The download is skipped only when all three hold: a usable profile, an unchanged
                // version and an existing version directory.
                if (currentProfile != null && TextUtils.equals(currentVerString, newVersion) && FileUtils.fileExists(profileDownloadPath)) {
                    DiagLog.infoAlways("%s online profile no update required...", "ProfileConfigControllerTask");
                    reportResult(true, null);
                } else {
                    Log.d("ProfileConfigControllerTask", "online profile request data ,download Profile Config....");

                    String url = ((X2ConfigInfoResult) result.data).url;
                    HttpDownloader httpDownloader = HttpDownloader.build(TimeoutLevel.LONG);
                    httpDownloader.url = url;
                    // The listener carries the old and new versions and the current profile, so
                    // the asynchronous install can pick its result and delete the old directory.
                    httpDownloader.downloadFile(profileDownloadPath, new ProfileDownloadListener(this, currentProfile, profileDownloadPath, currentVerString, newVersion), true);
                }

            }
        } else {
            DiagLog.errorAlways("%s online profile no available network...%s|%s", "ProfileConfigControllerTask", "28-", currentVerString);
            reportResult(currentProfile != null, null);
        }

        Log.d("ProfileConfigControllerTask", "ProfileConfigControllerTask finish run....");
    }

    /**
     * On success the error is ignored. Otherwise it goes to onMessage unchanged, and it may be
     * null.
     */
    public final void reportResult(boolean success, String error) {
        ProgressListener callback = this.callback;
        if (callback == null) {
            return;
        }
        if (success) {
            callback.onComplete();
        } else {
            callback.onMessage(error, "");
        }
    }

}
