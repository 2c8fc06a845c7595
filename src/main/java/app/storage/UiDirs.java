package app.storage;

import android.content.Context;
import android.text.TextUtils;

import androidx.activity.b_2;

import com.peldatix.executor.FileSelectFilter;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;

import java.io.File;
import java.util.Locale;

/**
 * Paths of the per-model UI directory (Diagnosis/ui/&lt;MODEL&gt;) and lookup
 * of its highest numbered version sub-directory.
 */
public final class UiDirs {
    /**
     * Returns the UI directory for the device model under the Files-dir.
     */
    public static String getUiDir(Context context) {
        // Nothing is created here; the directory may not exist yet.
        String httpPath = buildUiDir(context.getFilesDir().getPath(),
                DeviceInfo.getModel(context));
        return httpPath;
    }

    public static String buildUiDir(String baseDir, String model) {
        StringBuilder requestPathBuilder = baseDir.endsWith("/")
                ? b_2.t(baseDir)
                : b_2.w(baseDir, "/");
        String httpPath = b_2.r(requestPathBuilder, "Diagnosis", "/", "ui");
        // A null or empty model yields the bare Diagnosis/ui directory.
        if (!TextUtils.isEmpty(model)) {
            // The model is upper-cased with Locale.ENGLISH so the name does not depend on device
            // locale. For example, "/data/files" with "x2" gives "/data/files/Diagnosis/ui/X2".
            httpPath = b_2.w(httpPath, "/").append(model.toUpperCase(Locale.ENGLISH)).toString();
        }
        return httpPath;
    }

    /**
     * Returns the path of the sub-directory with the highest numeric name,
     * or {@code null} when the directory is missing or has none.
     */
    public static String findLatestVersionDir(String httpPath) {
        String version = null;
        File file = new File(httpPath);
        if (file.exists()) {
            File[] version_files = file.listFiles(FileSelectFilter.numericNameFilter);
            String max_files_path = null;
            int max_file_version = 0;
            if (version_files != null && version_files.length > 0) {
                max_files_path = version_files[0].getPath();
                // The first entry is parsed without an isNumeric check, so it relies on the
                // filter. A name outside int range throws NumberFormatException.
                max_file_version = Integer.parseInt(version_files[0].getName());
                for (int i = 1; i < version_files.length; i++) {
                    // The comparison is strictly greater, so on equal values the earlier listed
                    // entry wins. listFiles gives no order guarantee.
                    if (CommonUtils.isNumeric(version_files[i].getName())
                            && max_file_version < Integer.parseInt(version_files[i].getName())) {
                        max_files_path = version_files[i].getPath();
                        max_file_version = Integer.parseInt(version_files[i].getName());
                    }
                }
            }
            // This stays null when the directory has no numeric entries or cannot be listed.
            version = max_files_path;
        }
        return version;
    }
}
