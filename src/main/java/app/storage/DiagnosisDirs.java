/*
 * Builds string paths for the diagnosis storage trees. getDiagnosisDir and getVehiclesDir root at
 * external storage, choosing the shared external directory or the app's external files dir by
 * AdasStatusTask.isBeforeAndroidM(); the DRARONEX tree (Vcis, CachePacks, .Events) roots at the
 * Files-dir. Per-vehicle paths chain getVehicleFilePath to getVcisSerialDir, getVcisDir and
 * getDraronexDir, so changing a lower builder moves every path built on it.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;

import androidx.activity.b_2;

import app.archive.FileUtils;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;

import diag.log.AdasStatusTask;

import java.io.File;

import sequential.BackupPaths;

/**
 * Builders for the Diagnosis/DRARONEX/Vcis/Vehicles/CachePacks/Events
 * directory paths. Pure functions — no I/O.
 */
public final class DiagnosisDirs {
    public static String getDiagnosisDir(Context context) {
        String parent = AdasStatusTask.isBeforeAndroidM()
                ? b_2.q(new StringBuilder()
                .append(Environment.getExternalStorageDirectory().getPath()), File.separator, "Diagnosis")
                : b_2.q(new StringBuilder()
                .append(context.getExternalFilesDir(null).getAbsolutePath()), File.separator, "Diagnosis");
        return b_2.o(parent, "/", "data");
    }

    public static String getVcisDir(Context context) {
        StringBuilder base = new StringBuilder()
                .append(getDraronexDir(context));
        String separator = File.separator;
        return b_2.r(base, separator, "Vcis", separator);
    }

    /**
     * The VIN is passed through CommonUtils.reverseCulture before it becomes a directory name, so
     * the directory is named after that result rather than the VIN as given.
     */
    public static String getVehicleFilePath(Context context, String vin, String fileName) {
        StringBuilder sb = b_2.t(getVcisSerialDir(context))
                .append(File.separator)
                .append(CommonUtils.reverseCulture(vin))
                .append(File.separator)
                .append(fileName);
        return sb.toString();
    }

    public static String getDraronexDir(Context context) {
        return b_2.m(context.getFilesDir().getPath(), "/DRARONEX");
    }

    public static String getCachePacksDir(Context context) {
        StringBuilder base = b_2.t(context.getFilesDir().getPath());
        return b_2.r(base, File.separator, "DRARONEX", "/CachePacks");
    }

    public static String getVcisSerialDir(Context context) {
        // No separator is added between the Vcis path and the serial, so the join relies on
        // whatever getVcisDir ends with.
        return new StringBuilder()
                .append(getVcisDir(context))
                .append(DeviceInfo.getSerialNo(context))
                .toString();
    }

    public static String getVehiclesDir(Context context) {
        String base = AdasStatusTask.isBeforeAndroidM()
                ? Environment.getExternalStorageDirectory().getPath()
                : context.getExternalFilesDir(null).getAbsolutePath();
        // With a base of /sdcard this gives /sdcard/Diagnosis/Vehicles; no trailing-slash check is
        // made on the base.
        return new StringBuilder()
                .append(base)
                .append("/")
                .append("Diagnosis")
                .append("/")
                .append("Vehicles")
                .toString();
    }

    public static String getEventsDir() {
        // Takes no Context; the app-wide context supplies the Files-dir.
        String basePath = AppContext.getContext().getFilesDir().getPath();
        return BackupPaths.buildPath(basePath, "DRARONEX", ".Events");
    }
}
