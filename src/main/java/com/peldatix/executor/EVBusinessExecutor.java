/*
 * Serves EV-side actions: CAN data collection into a log file, handling of collected files, VCI
 * link and voltage checks, category config, DTC maintenance lookup and battery chip menus.
 * Collection runs in order: DataCollection resets the file held by the LogFileWriter singleton and
 * starts a virtual package run, DataStop ends and renames that file and stops the run, and
 * dataReturn lists, deletes or uploads the files. Most results go back as global events through
 * retGlobalResult; the chip menu answers on its own callback. Paths built from page input are
 * checked with isInsideDirectory before any rename, delete or upload.
 */
package com.peldatix.executor;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.activity.b_2;

import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.appcore.backup.diagnosis.log.DiagLogBackups;
import com.draronex.appcore.ev.EVSpecificManager;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.CallServiceParameter;
import com.draronex.dcloud.parameter.ReportDiagnosticLogParameter;
import com.draronex.dcloud.result.DTCMaintenanceData;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.SessionState;
import com.ralmezo.platform.MyExport;
import app.context.DiagnosticRunner;
import app.context.DraroNexContext;
import diag.log.DiagLog;
import app.archive.FileUtils;
import app.media.JsonHelper;
import logging.AscFileFilter;
import logging.LogFileWriter;
import storage.CollectionDirs;
import upload.DiagLogUploader;
import app.voltage.VoltageMonitor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

public class EVBusinessExecutor extends ActionExecutor {

    public EVBusinessExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    public void getBatteryChipMenu(CallbackContext callbackContext, JSONArray args) {
        // Unlike the other actions, the callback context is passed into the task itself, because
        // the chip menu answers through retResult on that context instead of a global event.
        submitInThreadPool(() -> runBatteryChipMenu(args, callbackContext));
    }

    public void getEVCategoryConfig(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> runCategoryConfig());
    }

    public void getVoltageE2(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> runVoltageRead());
    }

    public void DataCollection(CallbackContext callbackContext, JSONArray args) {
        JsonHelper jh = JsonHelper.Holder.INSTANCE;
        String param = jh.getStringAt(args, 0);
        jh.getStringFromJson(param, "btnId");
        // Parsed on the calling thread: a missing or non-numeric CANH, CANL or baudRate makes new
        // Integer throw before any task is submitted.
        int CANH = new Integer(jh.getStringFromJson(param, "CANH"));
        int CANL = new Integer(jh.getStringFromJson(param, "CANL"));
        int ChooseBaudRate = new Integer(jh.getStringFromJson(param, "baudRate"));
        submitInThreadPool(callbackContext, () -> {
            String baudRate = ChooseBaudRate + "";
            // Keywords carry the pins as "CANH,CANL" plus the baud rate index; for example, CANH
            // 6, CANL 14 and baudRate 2 give {"6,14", "2"}.
            String baudPin = CANH + "," + CANL;
            String[] infoArgs = new String[2];
            infoArgs[0] = baudPin;
            infoArgs[1] = baudRate;
            LogFileWriter fileWriter = LogFileWriter.Holder.INSTANCE;
            fileWriter.open = true;
            fileWriter.fileName = b_2.q(new StringBuilder(), fileWriter.directory, "data.asc");
            if (!TextUtils.isEmpty(fileWriter.fileName)) {
                FileUtils.createDir(CollectionDirs.getCollectionDir(AppContext.getContext()));
                if (!FileUtils.fileExists(fileWriter.fileName)) {
                    FileUtils.createFile(fileWriter.fileName);
                }
                try {
                    fileWriter.file = new RandomAccessFile(new File(fileWriter.fileName), "rw");
                    // Truncates any earlier content, so each collection starts with an empty file;
                    // if this throws, the previous file field stays in place and the run still
                    // goes on.
                    fileWriter.file.setLength(0L);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            DiagnosticRunner diagnosisRunner = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
            DiagLog.dd("%s run data collection...", "DiagnosticRunner");
            DiagnosticPackageInfo info = new DiagnosticPackageInfo();
            info.setApplicationId("LXH_CANDATACOLL");
            info.setDescription("This is a virtual package for data collection of vci.");
            info.setSelectedCulture(diagnosisRunner.settings.getUserProfile().getCulture());
            info.setSchema("SchemaV1");
            info.setKeywords(infoArgs);
            // The virtual package is placed on diagnosisState before reconnectAndStart is called;
            // the boolean that call returns goes out as EVENT_DATA_TEST_STATE.
            diagnosisRunner.diagnosisState.packageInfo = info;
            retGlobalResult("EVENT_DATA_TEST_STATE", Boolean.valueOf(diagnosisRunner.reconnectAndStart()));
        });
    }

    /**
     * Runs on the calling thread. It closes the file DataCollection opened after writing a closing
     * marker, renames it after brand, model and time, stops collection and reports the path.
     */
    public void DataStop(CallbackContext callbackContext, JSONArray args) {
        JsonHelper jh = JsonHelper.Holder.INSTANCE;
        String param = jh.getStringAt(args, 0);
        String VehicleBrands = jh.getStringFromJson(param,"VehicleBrands");
        String VehicleModel = jh.getStringFromJson(param,"VehicleModel");
        jh.getStringFromJson(param,"VehicleRemarks");
        jh.getStringFromJson(param,"CANH");
        jh.getStringFromJson(param,"CANL");
        String baudRateStr = jh.getStringFromJson(param,"baudRate");
        Log.i(TAG, "DataStop: " + baudRateStr);
        int baudRate = 0;
        if(!TextUtils.isEmpty(baudRateStr)){
             baudRate = Integer.parseInt(baudRateStr);
        }
        // Indexed by baudRate: 0 gives the first entry, 1 gives 1000K, 2 gives 500K, and so on up
        // to 7 for 33.3K.
        String[] baudRateStrList = new String[]{"默认", "1000K", "500K", "250K", "125K", "100K", "50K", "33.3K"};

        String btnId = jh.getStringFromJson(param,"btnId");

        LogFileWriter fileWriter = LogFileWriter.Holder.INSTANCE;
        String baudRateName = baudRateStrList[baudRate];
        try {
            fileWriter.file.writeBytes("End TriggerBlock");
            fileWriter.open = false;
            fileWriter.file.close();
            String currentPath = fileWriter.fileName;
            File file = new File(currentPath);
            String newName = VehicleBrands + "_" + VehicleModel + "_"
                    + fileWriter.fileNameFormat.format(Long.valueOf(System.currentTimeMillis()));
            String newPath;
            // a plain file keeps its extension after renaming
            if (file.isDirectory()) {
                newPath = currentPath.substring(0, currentPath.lastIndexOf("/")) + "/" + newName;
            } else {
                newPath = currentPath.substring(0, currentPath.lastIndexOf("/")) + "/" + newName
                        + currentPath.substring(currentPath.lastIndexOf("."));
            }
            File renamedFile = new File(newPath);
            try {
                // The new name comes from caller data, so the rename runs only if the target stays
                // inside the old file's folder; fileName changes only on a successful rename and
                // otherwise keeps the old path.
                if (isInsideDirectory(file.getParent(), renamedFile) && file.renameTo(renamedFile)) {
                    fileWriter.fileName = newPath;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String diagLogPath = fileWriter.fileName;
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.stopDataCollection();
        // Only button 3 keeps the path and turns keep-screen-on off; any other button reports "1"
        // instead of a path.
        if(btnId.equals("3")){
            getPlugin().requestKeepScreenOn(false);
        }else{
            diagLogPath = "1";
        }

        retGlobalResult("EVENT_COLLECTION_DATA_PATH", diagLogPath);
    }

    /**
     * Lists collected files and stops collection, then by btnId deletes ("0") or uploads ("1") one
     * file by name; any other btnId reports the list itself.
     */
    public void dataReturn(CallbackContext callbackContext, JSONArray args) {
        JsonHelper jh = JsonHelper.Holder.INSTANCE;
        String param = jh.getStringAt(args, 0);
        String fileName = jh.getStringFromJson(param,"fileName");
        String btnId = jh.getStringFromJson(param,"btnId");

        LogFileWriter fileWriter = LogFileWriter.Holder.INSTANCE;
        Object result;
        try {
            File[] files = new File(fileWriter.directory).listFiles(new AscFileFilter());
            ArrayList list = new ArrayList<>();
            result = list;
            // A missing directory makes listFiles return null, leaving the empty list as the
            // result; any exception while listing also yields an empty list.
            if (files != null && files.length > 0) {
                int index = 1;
                for (File file : files) {
                    String name = file.getName();
                    String modified = fileWriter.timeFormat.format(new Date(file.lastModified()));
                    String size = fileWriter.formatSize(file.length());
                    // Each row is [position, name, modified time, size], numbered from 1 in
                    // listing order before the sort.
                    list.add(new ArrayList<>(Arrays.asList(String.valueOf(index), name, modified, size)));
                    index++;
                }
                list.sort(Comparator.comparing(com.alibaba.fastjson2.schema.a_2.r));
                // renumber the rows after sorting
                for (int i = 0; i < list.size(); i++) {
                    ArrayList row = (ArrayList) list.get(i);
                    // After sorting, positions run 1..n in the new order, so three sorted rows
                    // come out numbered 1, 2, 3 whatever their listing order was.
                    row.set(0, String.valueOf(i + 1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = new ArrayList<>();
        }
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.stopDataCollection();
        if(btnId.equals("0")){
            //删除
            LogFileWriter logFileWriter = LogFileWriter.Holder.INSTANCE;
            File target = TextUtils.isEmpty(fileName) ? null
                    : new File(b_2.q(new StringBuilder(), logFileWriter.directory, fileName));
            // The name from the page must resolve inside the writer's directory; result becomes
            // "1" whenever that check passes, without looking at delete's return value.
            if (target != null && isInsideDirectory(logFileWriter.directory, target)) {
                target.delete();
                result = "1";
            } else {
                result = "0";
            }

        }else if(btnId.equals("1")){
            //上传
            String collectionDir = CollectionDirs.getCollectionDir(AppContext.getContext());
            String uploadPath = b_2.q(new StringBuilder()
                    .append(collectionDir), File.separator, fileName);
            // Upload reads from the collection directory rather than the writer's directory; an
            // empty or escaping name answers false and returns early, skipping the shared report
            // at the end.
            if (TextUtils.isEmpty(fileName) || !isInsideDirectory(collectionDir, new File(uploadPath))) {
                retGlobalResult("EVENT_DATA_RETURN", String.valueOf(false));
                return;
            }
            DiagLogBackups backups = new DiagLogBackups();
            backups.diagLogPath = uploadPath;
            backups.parameter = new ReportDiagnosticLogParameter();
            backups.parameter.Guid = UUID.randomUUID().toString();
            backups.parameter.SerialNo = DeviceInfo.getSerialNo(AppContext.getContext());
            backups.parameter.Model = DeviceInfo.getModel(AppContext.getContext());
            ReportDiagnosticLogParameter parameter = backups.parameter;
            SessionState session = DraroNexContext.instance.settings.state;
            parameter.AppVersion = session.appVersion;
            parameter.UIVersion = session.getAppVersionName();
            parameter.PackageId = "LXH_CANDATACOLL";
            parameter.PackageName = "CANDATACOLL";
            parameter.PackageVersion = "V1.01";
            parameter.LogCategory = "CANKA";
            parameter.LogState = "NORMAL";
            parameter.LogPath = backups.diagLogPath;
            parameter.CreateTime = CommonUtils.formatDate(new Date(), null);
            parameter.VehicleInfo = fileName;
            // Reports "true" only when DiagLogUploader.upload returns 0.
            result = String.valueOf(DiagLogUploader.upload(backups) == 0);
        }

        retGlobalResult("EVENT_DATA_RETURN", result);
    }

    /**
     * Compares canonical paths, so .. parts and links are resolved before the check. The separator
     * added to base stops a sibling such as /x/logs2/a from matching base /x/logs, and the base
     * folder itself does not count as inside. A null directory is treated as the empty path, and
     * any IO or runtime error answers false.
     */
    private static boolean isInsideDirectory(String directory, File file) {
        try {
            String base = new File(directory == null ? "" : directory).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public void link(CallbackContext callbackContext, JSONArray args) {
        try {
            if (args != null
                    && !args.isNull(0)
                    && args.length() > 0) {
                args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first argument is read and discarded; "1" is reported when the VCI detector has at
        // least one open channel, and "0" otherwise, including when getOpenChannels returns null.
        String is = "0";
        if(BaseApplicationPlugin.draroNexContext.vciDetector.getOpenChannels() != null
                && BaseApplicationPlugin.draroNexContext.vciDetector.getOpenChannels().size() > 0){
            is = "1";
        }
        Log.i(TAG, "link: " + is);
        retGlobalResult("EVENT_DATA_LINK_SUCCESS", is);
    }

    public void ErrorCode(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> runErrorCodeQuery(args));
    }

    private void runVoltageRead(){
        DiagnosticRunner diagnosisRunner = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        VoltageMonitor.VoltageInfo voltageInfo = new VoltageMonitor.VoltageInfo();
        // Connects using the packageInfo currently on diagnosisState, such as the one
        // DataCollection set; the pin voltage is read only when that yields a current channel.
        diagnosisRunner.connectVci(diagnosisRunner.diagnosisState.packageInfo);
        if(diagnosisRunner.vciDevice.currentChannel != null){
            MyExport.shareReadPinVoltage();
            Pair<Boolean, Short> result = MyExport.readVehicleVoltage();
            // success and voltage are set only when the read reports success; otherwise the
            // default VoltageInfo is still sent, so VEHICLE_VOLTAGE goes out on every call.
            if (result.first) {
                voltageInfo.success = true;
                voltageInfo.voltage = result.second;
            }
        }
        retGlobalResult("VEHICLE_VOLTAGE", voltageInfo);
    }

    private static void runCategoryConfig(){
        // Nothing is emitted unless a UI profile exists, shows categories and evManager is set; in
        // that case the cache is loaded before the entry for the user's culture is looked up and
        // passed on.
        if(BaseApplicationPlugin.draroNexContext.getUIProfile() != null
                && BaseApplicationPlugin.draroNexContext.getUIProfile().isSuptCategoryShow()){
            EVSpecificManager evManager = BaseApplicationPlugin.draroNexContext.evManager;
            if(evManager != null){
                if (DraroNexContext.instance.getUIProfile().isSuptCategoryShow()) {
                    evManager.loadCategoryCache();
                    evManager.notifyCategoryLoaded(evManager.categoryCache.get(DraroNexContext.instance.getUserProfile().getCulture()));
                }
            }
        }
    }

    private void runErrorCodeQuery(JSONArray args){
        OperatingResult operatingResult;
        // Unauthorized calls and a null cloud result both fall through to the fixed
        // OperatingResult code 20001 under the same event name.
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            String ResourceId = "";
            try {
                if (args != null
                        && !args.isNull(0)
                        && args.length() > 0) {
                    ResourceId = args.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SessionState session = BaseApplicationPlugin.draroNexContext.settings.state;
            CallServiceParameter call_service = new CallServiceParameter();
            // The request carries the login session id, the resource id from args[0] (empty when
            // absent) in Content, and the user's culture.
            call_service.SessionID = session.loginResult.SessionID;
            call_service.Content = b_2.m("resourceId=", ResourceId);
            call_service.CultureInfo = session.appInfo.getUserProfile().getCulture();
            StateResult<StateResult<DTCMaintenanceData>> result = CloudServices.getInstance().getCallSvc().getDtcMaintenanceData(call_service);
            if (result != null) {
                operatingResult = result.toOperatingResult();
                retGlobalResult("EVENT_VERSION_ERROR_CODE_MANAGER", operatingResult);
                return;
            }
        }
        operatingResult = new OperatingResult<>(20001);
        retGlobalResult("EVENT_VERSION_ERROR_CODE_MANAGER", operatingResult);
    }

    private void runBatteryChipMenu(JSONArray args, CallbackContext callbackContext){
        String parameterStr = "";
        try {
            if (args != null
                    && !args.isNull(0)
                    && args.length() > 0) {
                parameterStr = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StateResult stateResult = new StateResult<>();
        // Starts as a failure (code 1 with a message) and becomes code 0 with the file text only
        // when the JSON file exists.
        stateResult.code = 1;
        stateResult.data = "";
        stateResult.msg = "Something went wrong.";
        if (!TextUtils.isEmpty(parameterStr)) {
            // args[0] names a folder; the menu file inside it is <culture>_ChipMenu.json, with the
            // culture first passed through CommonUtils.reverseCulture.
            String culture = CommonUtils.reverseCulture(BaseApplicationPlugin.draroNexContext.getUserProfile().getCulture());
            String jsonFileName = culture + "_ChipMenu.json";
            String jsonFilePath = b_2.q(b_2.t(parameterStr), File.separator, jsonFileName);
            if (FileUtils.fileExists(jsonFilePath)) {
                stateResult.code = 0;
                stateResult.data = FileUtils.readAllText(new File(jsonFilePath), "UTF-8");
                stateResult.msg = "";
            }
        }
        // Sent back on callbackContext rather than as a global event.
        retResult(callbackContext, stateResult.toString());
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void runVoltageRead(EVBusinessExecutor executor) { executor.runVoltageRead(); }
    public static void runErrorCodeQuery(EVBusinessExecutor executor, JSONArray args) { executor.runErrorCodeQuery(args); }
}
