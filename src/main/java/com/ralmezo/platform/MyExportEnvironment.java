/*
 * Holds the settings and listeners that a diagnostic package run needs: the app's files directory,
 * the entry library path and its copy location, and a set of DiagnosisNativeCallback listeners.
 * setPackageInfo picks the entry library, and setDiagnosisPackageAssembly derives from it where
 * that library is placed inside the files directory. Asset files are copied into that directory
 * through FileUtils.saveStream. VCI firmware codes are read as two bytes at a fixed offset from an
 * asset or a file, and download flags are kept in PreferenceStore under the file name. The trigger
 * methods pass events to each registered listener while holding the callback lock.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import prefs.PreferenceStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import widget.StringCodec;

import app.archive.FileUtils;

public class MyExportEnvironment {
    /**
     * Listeners for native events; they are read and changed only while holding callbackSyncroot.
     */
    private List<DiagnosisNativeCallback> callbacks;
    /**
     * Lock object guarding callbacks for add, remove and every trigger method.
     */
    private Object callbackSyncroot;
    private Context context;
    private String diagnosisPackageAssembly;
    private String executablePackageAssembly;
    private DiagnosticPackageInfo packageInfo;
    /**
     * Absolute path of the app's internal files directory, fixed at construction; it is the base
     * for asset copies and for translateAssemblyPath.
     */
    private String tempFileDirectory;

    public MyExportEnvironment(Context context) {
        tempFileDirectory = context.getFilesDir().getAbsolutePath();
        this.context = context;
        callbacks = new ArrayList<>();
        callbackSyncroot = new Object();
    }

    /**
     * 获取vci固件代码
     * Get vci firmware code
     *
     * @param fileName 文件名
     * @param inputStream input stream
     * @return 固件代码
     */
    private static short getVciFirmwareCode(String fileName, InputStream inputStream) {
        // Stays 0 if the skip or read fails, so 0 is returned both on error and for a stored code
        // of zero.
        short result = 0;
        try {
            //预先定义需要偏移的位置
            //Pre-define the position to be offset
            long skip = 0x1002;
            // Files whose upper-cased name starts with VCIA or VCIB use offset 0x3002; all other
            // names, empty ones included, use 0x1002. Locale.ENGLISH keeps the upper-casing
            // independent of the device locale.
            if (!TextUtils.isEmpty(fileName) && (fileName.toUpperCase(Locale.ENGLISH)
                    .startsWith("VCIA") || fileName.toUpperCase(Locale.ENGLISH)
                    .startsWith("VCIB"))) {
                skip = 0x3002;
            }
            //创建一个存放firmware内容的数组
            //Create an array to store firmware content
            byte[] buffer = new byte[2];
            //将流的指针偏移到指定的位置处
            //Offset stream pointer to specified location
            inputStream.skip(skip);
            //读取数据到buffer内
            //Read data into buffer
            inputStream.read(buffer);
            //合并字节生成short值
            //Merge bytes to generate short value
            result = (short) ((short) (buffer[1] & 0xFF) << 8);
            // The two bytes are little-endian: buffer {0x34, 0x12} gives 0x1234. Masking with 0xFF
            // stops a negative byte from sign-extending into the high bits.
            result = (short) ((short) (buffer[0] & 0xFF) | result);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed here as well as by the callers, so a caller must not use it
            // after this returns.
            try {
                //关闭输入流
                //Close the input stream
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 获取assets文件夹内的vci固件版本
     * Get vci firmware version
     *
     * @param path assets
     * @return vci固件版本 dedicated firmware
     */
    public static short getVciFirmwareVersionForAssets(String path) {
        // The asset is opened through the application-wide AppContext rather than an instance
        // context, so no MyExportEnvironment is needed.
        InputStream fileInputStream = null;
        try {
            //以Assets的方式读取
            //将文件作为输入流
            //Read as assets
            //Take the file as input stream
            fileInputStream = AppContext.getContext().getAssets().open(path);
            //通过流来获取固件代码
            //Gets the firmware code through the flow
            return getVciFirmwareCode(path, fileInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //关闭输入流
            //Close the input stream
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception, so any failure to open or read gives 0.
        return 0x0000;
    }

    /**
     * Reads the firmware code from a file on disk; fileName only selects the offset, while
     * filePath is the file that is opened.
     */
    public static short getVciFirmwareVersionForPath(String fileName, String filePath) {
        Context context = AppContext.getContext();
        // Without an application context the file is not read at all and 0 is returned.
        if (context == null) {
            return 0x0000;
        }
        //输入流
        //Pass in a stream
        InputStream is = null;
        try {
            //将文件作为输入流
            //Take the file as input stream
            is = new FileInputStream(filePath);
            //通过流来获取固件代码
            //Gets the firmware code through the flow
            return getVciFirmwareCode(fileName, is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            //关闭输入流
            //Close the input stream
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0x0000;
    }

    public void addCallback(DiagnosisNativeCallback callback) {
        // Duplicate registrations are ignored, so each listener is notified once per event.
        synchronized (callbackSyncroot) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public String copyAssetResourceFileToReadableDirectory(String resourceName ){
        if (TextUtils.isEmpty(resourceName))
            return "";
        String resourceDir = "";
        InputStream is = null;
        String resultFilePath ="";
        try {
            is = context.getAssets().open(resourceName);
            // The copy keeps the asset's relative name under the files directory; for example,
            // asset "a/b.bin" maps to "<filesDir>/a/b.bin".
            resultFilePath = tempFileDirectory + "/" + resourceName;
            resourceDir = FileUtils.saveStream(is, resultFilePath);
            // An empty result from FileUtils.saveStream counts as a failed copy and makes the
            // return value an empty string.
            if (TextUtils.isEmpty(resourceDir)) {
                resultFilePath = "";
            }
        } catch (IOException e1) {
            return resultFilePath;
        }
        try {
            is.close();
        } catch (IOException e) {
        }
        return resultFilePath;
    }

    public String copyAssetResourceFileToReadableDirectoryVCI(String resourceName ){
        if (TextUtils.isEmpty(resourceName))
            return "";
        String resourceDir = "";
        InputStream is = null;
        String resultFilePath ="";
        try {
            AssetManager assetManager=context.getAssets();
            //文件夹管理
            String[] names=assetManager.list("");
            boolean found = false;
            // Finds a top-level asset whose name matches ignoring case and uses the asset's own
            // spelling, so "VCI.BIN" resolves to an asset named "vci.bin".
            for(int i=0;i<names.length;i++){
                if(names[i].toLowerCase().equals(resourceName.toLowerCase())){
                    resourceName = names[i];
                    found = true;
                    break;
                }

            }
            //默认路径
            if (!found) {
                // When no asset matches, the asset vci.bin is copied instead, so the returned path
                // may name a different file than the one requested.
                resourceName="vci.bin";
            }

            is = assetManager.open(resourceName);
            resultFilePath = tempFileDirectory + "/" + resourceName;
            resourceDir = FileUtils.saveStream(is, resultFilePath);
            if (TextUtils.isEmpty(resourceDir)) {
                resultFilePath = "";
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return resultFilePath;
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultFilePath;
    }

    public Context getContext() {
        return context;
    }

    public String getDiagnosisPackageAssembly() {
        return diagnosisPackageAssembly;
    }

    public String getExecutablePackageAssembly() {
        return executablePackageAssembly;
    }

    public String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public String getTempFileDirectory() {
        return tempFileDirectory;
    }

    /**
     * Looks for filePath on disk first, after StringCodec.resolvePath, and otherwise opens it as
     * an asset.
     */
    public short getVciFirmwareVersion(String filePath) {
        if (context == null) {
            return 0x0000;
        }
        //输入流
        InputStream is = null;
        try {
            String path = StringCodec.resolvePath(AppContext.getContext(),filePath);
            // The unresolved filePath is passed as the name, so the VCIA/VCIB prefix check runs on
            // the caller's string, not on the resolved path.
            if (FileUtils.fileExists(path))
                //获取vci固件版本(外部路径)
                return getVciFirmwareVersionForPath(filePath, path);
            else {
                //先获取assets文件夹
                AssetManager em = context.getAssets();
                //将文件作为输入流
                is = em.open(filePath);
                //获取vci固件版本
                return getVciFirmwareCode(filePath, is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return 0x0000;
    }

    public boolean isVciFirmwareDownloaded(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        // A name that was never stored reads as true, so firmware counts as downloaded until
        // updateVciFirmwareDownloadState stores false for it.
        return PreferenceStore.getInstance().prefs.getBoolean(fileName, true);
    }

    public void removeCallback(DiagnosisNativeCallback callback) {
        synchronized (callbackSyncroot) {
            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

    public void setDiagnosisPackageAssembly(String diagnosisPackageAssembly) {
        this.diagnosisPackageAssembly = diagnosisPackageAssembly;
        // The executable path is recomputed on each set, so it follows the latest diagnosis
        // assembly.
        executablePackageAssembly = translateAssemblyPath();
    }

    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
        if (this.packageInfo != null) {
            // An empty entry assembly falls back to libscan.so in the install path. For example,
            // install path "/data/pkg" gives "/data/pkg/libscan.so", and the executable path
            // becomes "<filesDir>/libscan.so". A null packageInfo leaves both assembly paths
            // unchanged.
            String entry = TextUtils.isEmpty(this.packageInfo.getEntryAssembly()) ? this.packageInfo.getInstallPath() + "/libscan.so" : this.packageInfo.getEntryAssembly();
            setDiagnosisPackageAssembly(entry);
        }
    }

    public String translateAssemblyPath() {
        // Keeps only the file name of the diagnosis assembly and places it under the files
        // directory.
        return tempFileDirectory + "/" + FileUtils.getFileName(diagnosisPackageAssembly);
    }

    public void triggerCloseDynamicLibraryCompleted() {
        synchronized (callbackSyncroot) {
            // A copy of the list is iterated under the lock, so a callback may remove itself
            // (DummyVmv1Controller does). Each callback's exception is caught so the
            // remaining listeners still run.
            for (DiagnosisNativeCallback callback : new ArrayList<>(callbacks)) {
                try {
                    callback.onCloseDynamicLibraryCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void triggerNativeMessagePrepared() {
        synchronized (callbackSyncroot) {
            // Unlike the close notification, this loops over the live list, so a callback must not
            // add or remove a listener from here. The lock is reentrant for this thread, so such a
            // call would change the list during the loop.
            for (DiagnosisNativeCallback callback : callbacks) {
                try {
                    callback.onNativeMessagePrepared();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void triggerVCIFirmwareUpgradeProgressChanged(int progressPercent) {
        synchronized (callbackSyncroot) {
            // Uses the same live-list loop as triggerNativeMessagePrepared; progressPercent is
            // passed unchanged to each listener.
            for (DiagnosisNativeCallback callback : callbacks) {
                try {
                    callback.onVCIFirmwareUpgradeProgressChanged(progressPercent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void triggerZooFirmwareUpgradeProgressChanged(int progressPercent) {
        synchronized (callbackSyncroot) {
            // Uses the same live-list loop and the same per-listener exception handling as the VCI
            // progress trigger.
            for (DiagnosisNativeCallback callback : callbacks) {
                try {
                    callback.onZooFirmwareUpgradeProgressChanged(progressPercent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void updateVciFirmwareDownloadState(String fileName, boolean state) {
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously; the file name is the key that isVciFirmwareDownloaded reads.
        PreferenceStore.getInstance().prefs.edit().putBoolean(fileName, state).apply();
    }
}
