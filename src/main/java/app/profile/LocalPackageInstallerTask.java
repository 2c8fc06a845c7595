package app.profile;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;
import app.archive.ZipUtils;
import app.storage.DiagnosisDirs;
import com.peldatix.executor.FileSelectFilter;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import diag.log.DiagLog;
import diag.log.AdasStatusTask;

import java.io.File;

/**
 * 安装本地程序包
 */
public final class LocalPackageInstallerTask implements Runnable {

    public File diagnosisDir;
    public ProgressListener callback;

    public LocalPackageInstallerTask(ProgressListener listener) {
        this.callback = listener;
    }

    @Override
    public final void run() {

        Log.d("LocalPackageInstallerTask", "start run....");

        String sdPath = AdasStatusTask.isBeforeAndroidM() ? Environment.getExternalStorageDirectory().getPath() : AppContext.getContext().getExternalFilesDir(null) + "";
        String diagnosisPath = sdPath + "/" + "Diagnosis";
        this.diagnosisDir = new File(diagnosisPath);
        if (!this.diagnosisDir.exists()) {
            FileUtils.createDir(diagnosisPath);
        }

        String serialNumber = DeviceInfo.getSerialNo(AppContext.getContext());

        if (!TextUtils.isEmpty(serialNumber)) {

            File[] packages = null;
            if (this.diagnosisDir != null) {
                packages = this.diagnosisDir.listFiles(FileSelectFilter.zipFileFilter);
            }
            if (packages != null && packages.length != 0) {
                if (packages.length > 0) {
                    final int[] timerCount = {0};
                    final int scanCount = packages.length;
                    DiagLog.verbose("%s local packages scanned...%d", "LocalPackageInstallerTask", scanCount);
                    final String packageDir = DiagnosisDirs.getDraronexDir(AppContext.getContext());
                    for (int i = 0; i < scanCount; i++) {
                        File file = packages[i];
                        DiagLog.verbose("%s local packages install start...%s", "LocalPackageInstallerTask", file.getName());
                        ZipUtils.unzipPackage(file.getAbsolutePath(), packageDir,
                                new LocalPackageUnzipListener(this, packageDir, timerCount, scanCount, file));
                    }
                }
            } else {
                DiagLog.info("local package no install required. ");
                ProgressListener listener = this.callback;
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }

        Log.d("LocalPackageInstallerTask", "finish run....");
    }

}
