/*
 * Builds file paths under the Files-dir and the user-data root. The adas, ev_bpic and func config
 * files all go through resolveConfigFile, so they share one per-device serial directory that is
 * created on each call; the logo path has no serial part and creates nothing.
 */
package app.storage;

import android.content.Context;

import androidx.activity.b_2;

import app.archive.FileUtils;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;

import java.io.File;

/**
 * Paths of the per-device config files under the Files-dir, the company
 * logo and the marker file under the user-data root.
 */
public final class ConfigPaths {
    public static String getAdasConfigPath(Context context) {
        return resolveConfigFile(context, "adas.cfg");
    }

    public static String getCompanyLogoPath(Context context) {
        // For a Files-dir of /files this gives /files/Diagnosis/company_logo_v1.jpg.
        return new StringBuilder()
                .append(context.getFilesDir().getPath())
                .append("/Diagnosis/company_logo_v1.jpg")
                .toString();
    }

    public static String getEvBpicConfigPath(Context context) {
        return resolveConfigFile(context, "ev_bpic.cfg");
    }

    public static String getFuncConfigPath(Context context) {
        return resolveConfigFile(context, "func.cfg");
    }

    public static String getMarkerFilePath(Context context) {
        // The string returned by FileUtils.createDir is used as the directory part, so the
        // user-data root is created before the file name is appended.
        return FileUtils.createDir(UserDataDirs.getUserDataRoot(context))
                + "/" + MARKER_FILE_NAME;
    }

    private static final String MARKER_FILE_NAME = ".ICT8EB95EBD0166D2754EF9C610593FB8D6";

    /**
     * Builds {@code <filesDir>/Diagnosis/config/<serial>/<fileName>},
     * creating the serial directory first.
     */
    public static String resolveConfigFile(Context context, String fileName) {
        String anchor = context.getFilesDir().getPath();
        // The serial comes from the app-wide context, not the context argument, which only
        // supplies the Files-dir.
        String serialNo = DeviceInfo.getSerialNo(AppContext.getContext());
        StringBuilder binDirBuilder = anchor.endsWith("/")
                ? b_2.t(anchor)
                : b_2.w(anchor, "/");
        b_2.B(binDirBuilder, "Diagnosis", "/", "config", "/");
        String binDir = binDirBuilder.append(serialNo).toString();
        FileUtils.createDir(binDir);
        return b_2.q(b_2.t(binDir), File.separator, fileName);
    }
}
