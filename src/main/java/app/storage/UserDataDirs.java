package app.storage;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.activity.b_2;

import app.archive.FileUtils;

import com.draronex.diagnostic.framework.DeviceInfo;

import java.io.File;

/**
 * Path of the Diagnosis/UserData root, with and without creating it.
 */
public final class UserDataDirs {
    /**
     * Returns {@code <base>/Diagnosis/UserData}. The base is external
     * storage when it is available and the device is not a wild-serial
     * device, else the Files-dir.<br/>
     * Does not touch the filesystem; call
     * {@link #createUserDataDir(Context)} when the directory must exist.
     */
    public static String getUserDataRoot(Context context) {
        String basePath = null;
        // Wild-serial devices never use external storage.
        if (!DeviceInfo.isWildSerialsDevice()) {
            // Storage counts as usable when it is mounted or not removable.
            boolean isAvailable = "mounted".equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable();
            if (isAvailable) {
                File externalDir = Environment.getExternalStorageDirectory();
                if (externalDir != null && !TextUtils.isEmpty(externalDir.getPath())) {
                    basePath = externalDir.getPath();
                }
            }
        }
        // This also covers storage that is unavailable or that reports an empty path.
        if (DeviceInfo.isWildSerialsDevice() || TextUtils.isEmpty(basePath)) {
            basePath = context.getFilesDir().getPath();
        }
        StringBuilder userDirBuilder = basePath.endsWith("/")
                ? b_2.t(basePath)
                : b_2.w(basePath, "/");
        return b_2.r(userDirBuilder, "Diagnosis", "/", "UserData");
    }

    /**
     * Returns {@link #getUserDataRoot(Context)} after creating it on
     * disk if it does not yet exist.
     */
    public static String createUserDataDir(Context context) {
        // Returns whatever FileUtils.createDir returns for the root path.
        return FileUtils.createDir(getUserDataRoot(context));
    }
}
