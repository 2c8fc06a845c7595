package app.vin;

import android.text.TextUtils;

import app.archive.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * VIN database folder: workDir holds one installed database folder (named by its install time,
 * with a "version" file) that VinInstallHandler unzips new versions into.
 */
public final class VinDatabaseManager {
    public String workDir;
    public VinInstallHandler installHandler;
    public VehicleDbHandlerContext databaseInfo;

    public VinDatabaseManager(String workDir) {
        this.workDir = workDir;
        if (!new File(workDir).exists()) {
            FileUtils.createDir(workDir);
        }
        this.installHandler = new VinInstallHandler(workDir);
    }

    /**
     * The installed database: rootDir is its folder and version the text of its version file.
     * With nothing installed both are empty. The same object is handed out while the installed
     * folder stays the same, so the lookup kept in its handler is reused.
     */
    public synchronized VehicleDbHandlerContext getDatabaseInfo() {
        String rootDir = "";
        String version = "";
        File[] dirs = new File(workDir).listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                File versionFile = new File(dir, "version");
                if (versionFile.exists()) {
                    rootDir = dir.getAbsolutePath();
                    version = FileUtils.readAllText(versionFile, "UTF-8").trim();
                    break;
                }
            }
        }
        if (databaseInfo == null || !TextUtils.equals((String) databaseInfo.rootDir, rootDir)) {
            databaseInfo = new VehicleDbHandlerContext();
            databaseInfo.rootDir = rootDir;
        }
        databaseInfo.version = version;
        return databaseInfo;
    }

    /**
     * Copies the stream into filePath, replacing any file there. Returns filePath, or an empty
     * string when the copy failed.
     */
    public static String saveToFile(InputStream stream, String filePath) {
        File file = new File(filePath);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return filePath;
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return "";
        }
    }
}
