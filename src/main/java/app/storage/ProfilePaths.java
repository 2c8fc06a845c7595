package app.storage;

import android.content.Context;
import android.text.TextUtils;

import androidx.activity.b_2;

import app.archive.FileUtils;

import com.draronex.diagnostic.framework.DeviceInfo;

import java.io.File;

/**
 * Paths of the profile directory and the profile files under the Files-dir.
 * {@code app.pro} and {@code user.pro} live in the per-device serial
 * directory, {@code ui.pro} directly under {@code Diagnosis/profile}.
 */
public final class ProfilePaths {
    public static String getProfileDir(Context context) {
        String base = buildProfileDir(context.getFilesDir().getPath());
        String serialNo = DeviceInfo.getSerialNo(context);
        // With an empty or null serial the profiles land directly in Diagnosis/profile, next to
        // ui.pro.
        if (!TextUtils.isEmpty(serialNo)) {
            base = b_2.q(b_2.t(base), File.separator, serialNo);
        }
        // The directory is created on every call if missing, so getAppProfilePath and
        // getUserProfilePath have that side effect too.
        if (!FileUtils.fileExists(base)) {
            FileUtils.createDir(base);
        }
        return base;
    }

    public static String getUiProfilePath(Context context) {
        // ui.pro is shared by all serials and never creates its directory.
        return buildProfileDir(context.getFilesDir().getPath()) + "/" + "ui" + ".pro";
    }

    public static String getAppProfilePath(Context context) {
        return getProfileDir(context) + "/" + "app" + ".pro";
    }

    /**
     * Produces the {@code <anchor>/Diagnosis/profile} path.
     */
    public static String buildProfileDir(String anchor) {
        // Both "/data/files" and "/data/files/" yield "/data/files/Diagnosis/profile".
        StringBuilder profileDirBuilder = anchor.endsWith("/")
                ? new StringBuilder().append(anchor)
                : new StringBuilder().append(anchor).append("/");
        return profileDirBuilder.append("Diagnosis").append("/").append("profile").toString();
    }

    public static String getUserProfilePath(Context context) {
        return getProfileDir(context) + "/" + "user" + ".pro";
    }
}
