/*
 * Serves VCI firmware and self-test actions for the Cordova layer, each queued on the executor's
 * thread pool and answered by broadcast events (FIRMWARE_INFO, VCI_INFO, SELF_TEST_STATE,
 * VCI_FIRMWARE_UPGRADE). Firmware state lives in static FirmwareState fields, and the VCI version
 * that was read is kept in a VciVersionHolder cache shared across threads under that class's lock.
 * Self test runs a virtual diagnostic package through the shared DiagnosticRunner, and stopping it
 * checks that same package id, so a start must set the runner's current package for a later stop
 * to act. Upgrading parses a firmware description, checks readiness and the file, then forces a
 * download only when the versions differ.
 */
package com.peldatix.executor;

import android.text.TextUtils;

import app.archive.FileUtils;
import app.context.DiagnosticRunner;
import app.context.DraroNexContext;
import app.vci.UpgradeCompletedListener;
import camera.util.DiagnosisPaths;
import com.alibaba.fastjson.JSON;
import com.peldatix.biz.FirmwareInfo;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.vci.AbstractVCIChannel;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;
import diag.log.DiagLog;
import widget.StringCodec;
import w1.FirmwareState;
import w1.VciVersionHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * firmware执行类
 */

public class FirmwareManagerExecutor extends ActionExecutor {

    public FirmwareManagerExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    /**
     * 获取Firmware信息
     */
    public void getFirmwareInfo(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> invokeGetFirmwareInfo());
    }

    /**
     * Sends nothing at all while an upgrade is flagged as running, so that request gets no event.
     */
    private void invokeGetFirmwareInfo() {
        // 固件升级过程中不查询
        AtomicBoolean atomicBoolean = FirmwareState.upgrading;
        boolean upgrading = atomicBoolean != null && atomicBoolean.get();
        if (upgrading) {
            return;
        }
        retGlobalResult("FIRMWARE_INFO", FirmwareState.getFirmwareInfo());
    }

    /**
     * 获取Firmware版本信息
     */
    @Deprecated
    public void getVCIInfo(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> invokeGetVCIInfo());
    }

    /**
     * Both the cache check and the refresh run under the VciVersionHolder class lock, so
     * concurrent callers refresh one at a time and then read the same cached object.
     */
    private void invokeGetVCIInfo() {
        DraroNexContext draroNexContext = BaseApplicationPlugin.draroNexContext;
        Map<String, Object> data = new HashMap<>();
        VciVersionHolder.VciVersion info;
        // 获取vci的版本号，无缓存、缓存无效或超过10s时重新读取
        synchronized (VciVersionHolder.class) {
            VCIDetector detector = draroNexContext.vciDetector;
            List<AbstractVCIChannel> channels = detector.channels;
            VciVersionHolder.VciVersion cached;
            // A refresh is needed when no channel is known, no version is cached, the cached
            // version is not positive, or the last read is older than 10000 ms.
            if (channels == null || channels.size() <= 0 || (cached = VciVersionHolder.cachedVersion) == null
                    || cached.version <= 0
                    || System.currentTimeMillis() - VciVersionHolder.lastUpdateTime > 10000L) {
                detector.detectBtOnce();
                // The holder object is created even when detection finds no channel. Its version
                // then stays unset and lastUpdateTime unchanged, so the next call tries again.
                if (VciVersionHolder.cachedVersion == null) {
                    VciVersionHolder.cachedVersion = new VciVersionHolder.VciVersion();
                }
                List<AbstractVCIChannel> detected = detector.channels;
                if (detected != null && detected.size() > 0) {
                    MyExport.setComm(6);
                    VciVersionHolder.cachedVersion.version = MyExport.shareGetVciVersion();
                    // Only the low 16 bits are kept: a raw 0x12345 is stored as 0x2345.
                    VciVersionHolder.cachedVersion.version &= 0xffff;
                    byte vciType = MyExport.shareGetVciType();
                    // The type byte is widened without sign and formatted as two hex digits, so
                    // type 10 names the file vci0a.bin.
                    int type = vciType & 0xff;
                    String fileName = String.format(Locale.ENGLISH, "vci%02x.bin", type);
                    MyExportEnvironment.getVciFirmwareVersionForPath(fileName,
                            StringCodec.resolveFilePath(AppContext.getContext(), fileName));
                    fileName.substring(0, fileName.length() - 4);
                    int bootVersion = MyExport.GetVciBootVersion();
                    // Persists type, version and boot version; lastUpdateTime is set afterward,
                    // which starts the 10-second reuse window.
                    DiagnosisPaths.saveVciVersion(type, VciVersionHolder.cachedVersion.version, bootVersion);
                    VciVersionHolder.lastUpdateTime = System.currentTimeMillis();
                }
            }
            info = VciVersionHolder.cachedVersion;
        }
        // The map holds the shared cached object itself, read after the lock is released.
        data.put("VciInfo", info);
        retGlobalResult("VCI_INFO", data);
    }

    /**
     * 开启自检
     */
    public void startSelfTest(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> invokeStartSelfTest());
    }

    private void invokeStartSelfTest() {
        DraroNexContext draroNexContext = BaseApplicationPlugin.draroNexContext;
        DiagnosticRunner runner = draroNexContext.diagnosisRunner;
        // After the wait the start goes ahead even if the earlier package is still set.
        if (runner.diagnosisState.packageInfo != null) {
            //如果当前诊断包未退出，最多等待5s，期间每50ms检查一次
            int count = 100;
            while (count-- > 0 && runner.diagnosisState.packageInfo != null) {
                CommonUtils.sleep(50);
            }
        }

        DiagnosticPackageInfo lastPackageInfo = runner.diagnosisState.packageInfo;
        DiagLog.dd("%s start self test, last package: %s", "DiagnosticRunner",
                lastPackageInfo != null ? lastPackageInfo.getApplicationId() : "N/A");
        DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
        packageInfo.setApplicationId("LXH_SELFTEST");
        packageInfo.setDescription("This is a virtual package for self testing of vci.");
        packageInfo.setSelectedCulture(runner.settings.getUserProfile().getCulture());
        packageInfo.setSchema("SchemaV1");
        packageInfo.setKeywords(null);
        // The package is marked current only when connectVci leaves a channel open, and that mark
        // is what invokeStopSelfTest looks for.
        runner.connectVci(packageInfo);
        boolean success;

        if (runner.vciDevice.currentChannel != null) {
            runner.diagnosisState.packageInfo = packageInfo;
            success = runner.startPackage(packageInfo);
        } else {
            success = false;
        }

        // A failed start also asks the plugin to stop any VCI firmware upgrade it considers
        // pending.
        if (!success && getPlugin() != null) {
            getPlugin().stopVciFirmwareUpgradeIfNecessary();
        }

        retGlobalResult("SELF_TEST_STATE", success);
    }

    /**
     * 停止自检
     */
    public void stopSelfTest(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> invokeStopSelfTest());
    }

    /**
     * Stops the run only when the current package is the self-test package, so a normal diagnostic
     * session is left running.
     */
    private static void invokeStopSelfTest() {
        DraroNexContext draroNexContext = BaseApplicationPlugin.draroNexContext;
        DiagnosticRunner runner = draroNexContext.diagnosisRunner;
        DiagLog.dd("%s stop self test...", "DiagnosticRunner");
        DiagnosisContext diagnosisState = runner.diagnosisState;
        if (diagnosisState != null) {
            DiagnosticPackageInfo packageInfo = diagnosisState.packageInfo;
            if (packageInfo != null && packageInfo.getApplicationId().equals("LXH_SELFTEST")) {
                runner.stopDavmRun();
            }
        }
    }

    public void upgradeVciFirmware(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> invokeUpgradeVciFirmware(array));
    }

    /**
     * Argument 0 holds a JSON object parsed into FirmwareInfo. Error codes: 10100 when parsing
     * gives null, 10101 when firmware state is not ready, 10102 when the new firmware file is
     * missing, and 10103 when the forced download fails. 0 means success or that no download was
     * needed.
     */
    private void invokeUpgradeVciFirmware(JSONArray array) {
        String fromPath = "";
        //参数解析
        if (array != null) {
            try {
                if (!array.isNull(0) && 0 < array.length()) {
                    fromPath = array.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FirmwareInfo firmwareInfo = JSON.parseObject(fromPath, FirmwareInfo.class);
        // Only onUpgradeCompleted acts: code 0 rebroadcasts FIRMWARE_INFO, and any other code
        // broadcasts VCI_FIRMWARE_UPGRADE with status 1, percent -1 and the code.
        UpgradeCompletedListener listener = new UpgradeCompletedListener() {
            public void onUpgradeStart(String version, String filePath) {
            }

            public void onUpgradeProgress(String version, String filePath, int percent) {
            }

            @Override
            public void onUpgradeCompleted(String version, String filePath, int errorCode) {
                if (errorCode == 0) {
                    retGlobalResult("FIRMWARE_INFO", FirmwareState.getFirmwareInfo());
                } else {
                    Map<String, Object> data = new HashMap<>();
                    data.put("status", 1);
                    data.put("percent", -1);
                    data.put("errorCode", errorCode);

                    // 广播error码
                    retGlobalResult("VCI_FIRMWARE_UPGRADE", data);
                }
            }
        };

        FirmwareInfo firmwareInfoOrigin = FirmwareState.cachedFirmware;
        String version;
        String filePath;
        int errorCode = 0;

        if (firmwareInfo == null) {
            version = filePath = "";
            errorCode = 10100;
        } else if (!FirmwareState.isReady()) {
            version = firmwareInfo.newVersion;
            filePath = firmwareInfo.newFilePath;
            errorCode = 10101;
        } else {
            String sn = DeviceInfo.getSerialNo(AppContext.getContext());
            version = firmwareInfo.newVersion;
            filePath = firmwareInfo.newFilePath;

            if (!FileUtils.fileExists(firmwareInfo.newFilePath)) {
                MyExport.setDownloadFirmwareState(sn, false);
                errorCode = 10102;
            } else {
                // The VCI's current version is compared as the decimal of its low 16 bits: a raw
                // 0x10203 gives "515", so a newVersion of "515" skips the download and reports
                // code 0.
                String newVersion = String.valueOf(MyExport.shareGetVciVersion() & 0xFFFF);
                if (!TextUtils.equals(version, newVersion)) {

                    // 首先将下载状态设为false
                    MyExport.setDownloadFirmwareState(sn, false);

                    // 调用下载升级接口
                    byte vciType = MyExport.shareGetVciType();
                    // The download state stays false until this call returns, then records its
                    // result.
                    boolean result = MyExport.shareForceDownloadVci(vciType, filePath);
                    //设置结果
                    MyExport.setDownloadFirmwareState(sn, result);
                    if (result) {
                        // xTool强制升级成功，则更新静态变量
                        FirmwareState.downloadSucceeded.set(true);
                    }
                    if (!result) {
                        errorCode = 10103;
                    }
                }
            }
        }
        // The listener is called directly on this worker thread, once per request, whichever
        // branch ran.
        listener.onUpgradeCompleted(version, filePath, errorCode);
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void checkFirmware(FirmwareManagerExecutor executor) { executor.invokeGetFirmwareInfo(); }
    /**
     * These run the workers synchronously on the caller's thread: updateFirmware reads the VCI
     * version, and cancelFirmwareUpdate starts the self test.
     */
    public static void updateFirmware(FirmwareManagerExecutor executor) { executor.invokeGetVCIInfo(); }
    public static void cancelFirmwareUpdate(FirmwareManagerExecutor executor) { executor.invokeStartSelfTest(); }
    public static void invokeUpgradeVciFirmware(FirmwareManagerExecutor executor, JSONArray args) { executor.invokeUpgradeVciFirmware(args); }
}
