/*
 * Installs and removes VIN database versions. requestInstall posts message 0 with the archive path
 * and version to the schedule handler; for that message handleMessage unpacks the archive into
 * rootDir, stamps it with a version file, renames it to a directory named by the current time in
 * milliseconds, then deletes every other entry of rootDir. Message 1 deletes a given directory.
 * Outcomes go to the optional InstallListener with code 0 on success, 50001 for install failures
 * and 50002 for uninstall failures.
 */
package app.vin;

import android.os.Bundle;
import android.os.Message;

import com.draronex.diagnostic.framework.ScheduleMachine;

import app.archive.ArchiveUtils;
import app.archive.FileUtils;

import diag.log.DiagLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * VIN database installer
 */
public final class VinInstallHandler extends ScheduleMachine {

    /**
     * del_log.txt in rootDir; each entry's path is written here before its deletion and an empty
     * string after a successful delete.
     */
    public String deleteLogPath = "";
    public String rootDir;
    /**
     * Optional; every callback is skipped when it is null.
     */
    public InstallListener listener;

    public interface InstallListener {
        void onVINDatabaseInstalled(String filePath, String version, Exception e, int code);

        void onVINDatabaseUninstalled(String filePath, Exception e, int code);
    }

    public VinInstallHandler(String rootDir) {
        super("LocalVIN_I_$1");
        this.rootDir = rootDir;
        this.listener = null;
        this.deleteLogPath = this.rootDir + File.separator + "del_log.txt";
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                String filePath = message.getData().getString("FILE");
                String version = message.getData().getString("VERSION");
                List<File> extractedFiles = null;
                try {
                    DiagLog.verboseAlways("%s install new version(%s) start...%s", "VINInstaller", version, filePath);
                    // Only the first extracted entry is used to find the new version's directory,
                    // so the archive must keep everything under one top-level folder.
                    extractedFiles = ArchiveUtils.unzipFile(filePath, this.rootDir);
                    if (extractedFiles != null && extractedFiles.size() != 0) {
                        // Takes the top-level folder of that entry; e.g. rootDir /d and entry
                        // /d/vin_a/data.db give relative vin_a/data.db and newPath /d/vin_a. An
                        // entry directly in rootDir has no '/', so substring throws
                        // StringIndexOutOfBoundsException, which the IOException catch does not
                        // handle.
                        String newPath = this.rootDir + "/" + extractedFiles.get(0).getAbsolutePath().replace(this.rootDir + "/", "").substring(0, extractedFiles.get(0).getAbsolutePath().replace(this.rootDir + "/", "").indexOf('/'));
                        File versionFile = new File(newPath + "/version");
                        if (!versionFile.exists()) {
                            versionFile.createNewFile();
                        }
                        FileUtils.writeFile(versionFile.getAbsolutePath(), version, false, "UTF-8");
                        // The new name is numeric, so VersionDirFilter accepts it, and later
                        // installs get larger names.
                        String targetPath = this.rootDir + "/" + System.currentTimeMillis();
                        FileUtils.renameFile(newPath, targetPath);
                        // The archive is removed only after its contents are in place; every
                        // rootDir entry other than targetPath is then deleted.
                        FileUtils.deleteFile(filePath);
                        String[] fileList = new File(this.rootDir).list();
                        for (int i = 0; i < fileList.length; i++) {
                            String itemPath = this.rootDir + "/" + fileList[i];
                            if (!itemPath.equals(targetPath)) {
                                FileUtils.writeFile(this.deleteLogPath, itemPath);
                                if (FileUtils.delete(itemPath)) {
                                    FileUtils.writeFile(this.deleteLogPath, "");
                                }
                            }
                        }
                        InstallListener installListener = this.listener;
                        if (installListener != null) {
                            installListener.onVINDatabaseInstalled(filePath, version, null, 0);
                        }
                        DiagLog.verboseAlways("%s install new version(%s) successful...", "VINInstaller", version);
                    } else {
                        // Nothing was extracted: the archive is deleted and the failure is
                        // reported with a null exception.
                        File archive = new File(filePath);
                        if (archive.exists()) {
                            archive.delete();
                        }
                        DiagLog.errorAlways("%s install new version(%s) failed...%s", "VINInstaller", version, filePath);
                        InstallListener installListener = this.listener;
                        if (installListener != null) {
                            installListener.onVINDatabaseInstalled(filePath, version, null, 50001);
                        }
                    }
                } catch (IOException e) {
                    // An IOException from unzipping, file creation or writing reports 50001
                    // together with the exception.
                    e.printStackTrace();
                    DiagLog.errorAlways("%s install new version(%s) failed...%s", "VINInstaller", version, e.getMessage());
                    InstallListener installListener = this.listener;
                    if (installListener != null) {
                        installListener.onVINDatabaseInstalled(filePath, version, e, 50001);
                    }
                } finally {
                    if (extractedFiles != null) {
                        extractedFiles.clear();
                    }
                }
                break;
            case 1:
                String uninstallPath = message.getData().getString("FILE");
                try {
                    // Any exception from deleting the directory reports 50002 instead of 0.
                    FileUtils.deleteDirectory(uninstallPath);
                    InstallListener installListener = this.listener;
                    if (installListener != null) {
                        installListener.onVINDatabaseUninstalled(uninstallPath, null, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    InstallListener installListener = this.listener;
                    if (installListener != null) {
                        installListener.onVINDatabaseUninstalled(uninstallPath, e, 50002);
                    }
                }
                break;
        }
    }

    /**
     * Returns false when the machine is not running or posting the message throws; true means only
     * that message 0 was queued, and the result arrives later through the listener.
     */
    public final boolean requestInstall(String filePath, String version) {
        if (!isRunning()) {
            return false;
        }
        try {
            Message msg = getScheduleHandler().obtainMessage(0);
            Bundle bundle = new Bundle();
            bundle.putString("FILE", filePath);
            bundle.putString("VERSION", version);
            msg.setData(bundle);
            getScheduleHandler().sendMessage(msg);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
