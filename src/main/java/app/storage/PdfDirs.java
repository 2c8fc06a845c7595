package app.storage;

import android.content.Context;
import android.os.Environment;

import androidx.activity.b_2;

import java.io.File;

/**
 * Builds the Diagnosis/Pdf directory path under external storage, or under
 * the Files-dir when removable external storage is not mounted.
 */
public final class PdfDirs {
    public static String getPdfDir(Context context) {
        // External storage is used when it is mounted or built in. The Files-dir is used only when
        // removable storage is unmounted.
        boolean useExternal = "mounted".equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable();
        File storageDir = useExternal
                ? Environment.getExternalStorageDirectory()
                : context.getFilesDir();
        String path = storageDir.getPath();
        StringBuilder sb = path.endsWith("/")
                ? b_2.t(path)
                : b_2.w(path, "/");
        return b_2.r(sb, "Diagnosis", "/", "Pdf");
    }
}
