/*
 * Bridges the ECU data actions of the Cordova web layer to the shared EcuDataManager kept in
 * BaseApplicationPlugin.draroNexContext.ecuDataCache. Each public action hands its work to
 * submitInThreadPool. The worker reads the first element of the JSON argument array. For scoring,
 * listing, local updates and backup listing, it calls ensureRunning and then posts a numbered
 * Message to the manager's schedule handler, so it has no result of its own to return. Downloads
 * go through submitTask instead, and their failures are reported as a finished, errored
 * DownloadNotification. Deleting a backup calls FileUtils directly and answers the callback with
 * "1" or "0".
 */
package com.peldatix.executor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.appcore.ecudata.EcuDataManager;
import com.draronex.dcloud.parameter.EcuListFileParameter;
import com.draronex.dcloud.parameter.UploadFileParameter;
import com.draronex.dcloud.parameter.UserScoreParameter;
import com.draronex.dcloud.result.EcuListFileResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.UserScoreResult;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

import app.ecudata.FileDownloadParameter;
import app.archive.FileUtils;
import app.media.JsonHelper;

import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcuDataManagerExecutor extends ActionExecutor {
    public EcuDataManagerExecutor(CordovaInterface cordovaInterface) {
        super(cordovaInterface);
    }

    public void exitEcuFileListView(CallbackContext callbackContext, JSONArray array) {
        // Leaving the list view stops the shared manager. Entering it does nothing, so each worker
        // calls ensureRunning itself before posting rather than relying on enterEcuFileListView.
        BaseApplicationPlugin.draroNexContext.ecuDataCache.stop();
        retResult(callbackContext, "");
    }

    public void enterEcuFileListView(CallbackContext callbackContext, JSONArray array) {
        retResult(callbackContext, "");
    }
    public void scoreEcuDataFile(CallbackContext callbackContext, JSONArray array) {
        submitInThreadPool(callbackContext, () -> doScoreEcuDataFile(array));
    }
    private void doScoreEcuDataFile(JSONArray array) {
        UserScoreParameter param;
        try {
            // Only element 0 is read. A missing or non-object element throws JSONException, and
            // the worker returns without telling the plugin anything.
            param = JSON.parseObject(array.getJSONObject(0).toString(), UserScoreParameter.class);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        boolean flag = false;
        EcuDataManager dataManager = BaseApplicationPlugin.draroNexContext.ecuDataCache;
        dataManager.ensureRunning();
        // The handler can be null. In that case nothing is posted, flag stays false, and the
        // failure result below is delivered instead.
        Handler scheduleHandler = dataManager.getScheduleHandlerIfAvailable();
        if (scheduleHandler != null) {
            // message 2: score an ECU data file
            Message msg = scheduleHandler.obtainMessage(2);
            msg.obj = param;
            // The message is queued with a 10 ms delay rather than sent at once. The parsed
            // parameter object travels in msg.obj for the handler to read.
            scheduleHandler.sendMessageDelayed(msg,10l);
            flag = true;
        }
        // flag is true only when a message was actually posted. Only the no-handler case reports
        // back directly, through onECUDataScoreCompleted.
        if (!flag) {
            StateResult<UserScoreResult> result = new StateResult<>();
            // 20002 is the same code that doDownloadEcuDataFile uses when the manager rejects a
            // task.
            result.code = 20002;
            getPlugin().onECUDataScoreCompleted(result);
        }
    }
    public void listEcuDataFile(CallbackContext callbackContext, JSONArray array) {
        submitInThreadPool(callbackContext, () -> doListEcuDataFile(array));
    }
    /**
     * Follows the same parse, ensureRunning, post-or-fail steps as doScoreEcuDataFile, but uses
     * message 0 and reports the no-handler case through onECUDataListFileCompleted.
     */
    private void doListEcuDataFile(JSONArray array) {
        EcuListFileParameter param;
        try {
            param = JSON.parseObject(array.getJSONObject(0).toString(), EcuListFileParameter.class);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        boolean flag = false;
        EcuDataManager dataManager = BaseApplicationPlugin.draroNexContext.ecuDataCache;
        dataManager.ensureRunning();
        Handler scheduleHandler = dataManager.getScheduleHandlerIfAvailable();
        if (scheduleHandler != null) {
            // message 0: list ECU data files
            Message msg = scheduleHandler.obtainMessage(0);
            msg.obj = param;
            scheduleHandler.sendMessageDelayed(msg, 10l);
            flag = true;
        }
        if (!flag) {
            StateResult<EcuListFileResult> result = new StateResult<>();
            result.code = 20002;
            getPlugin().onECUDataListFileCompleted(result);
        }
    }
    public void downloadEcuDataFile(CallbackContext callbackContext, JSONArray array) {
        submitInThreadPool(callbackContext, () -> doDownloadEcuDataFile(array));
    }

    private void doDownloadEcuDataFile(JSONArray array) {
        FileDownloadParameter fileDownloadParameter;
        try {
            fileDownloadParameter = JSON.parseObject(array.getJSONObject(0).toString(), FileDownloadParameter.class);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // force is set to true whatever the caller sent.
        fileDownloadParameter.force = true;
        // When nobody is logged in, a login is requested and the download is reported as finished
        // with error 20001; submitTask is never called.
        if (!BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
            BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
            DownloadNotification notification = DownloadNotification.newInstance();
            notification.setHasError(true);
            notification.setProgress(0);
            notification.setTargetPath("");
            notification.setCurrentSize(0);
            notification.setInstall(false);
            notification.setIsfinish(true);
            notification.setState("END");
            notification.setTotalSize(0);
            notification.setUrl(fileDownloadParameter.url);
            notification.setCanceled(false);
            notification.setErrorCode(20001);
            // The first argument is null, and the notification is recycled as soon as the callback
            // returns.
            getPlugin().onECUDataFileDownloadStateChanged(null, notification);
            notification.recycle();
            return;
        }
        // 30103 when the submission itself throws, 20002 when it is rejected
        int errorCode = 30103;
        try {
            // A true result means the task was accepted, and nothing more is reported from here.
            if (BaseApplicationPlugin.draroNexContext.ecuDataCache.submitTask(fileDownloadParameter)) {
                return;
            }
            errorCode = 20002;
            // Throwing sends a rejection into the same catch block as a real exception, so both
            // build the same notification and differ only in errorCode. For example, submitTask
            // returning false gives 20002, while submitTask throwing leaves 30103.
            throw new Exception("operation of ECUDataManager.downloadFile failed.");
        } catch (Exception e) {
            e.printStackTrace();
            DownloadNotification failure = DownloadNotification.newInstance();
            failure.setHasError(true);
            failure.setProgress(0);
            failure.setTargetPath("");
            failure.setCurrentSize(0);
            failure.setInstall(false);
            failure.setIsfinish(true);
            failure.setState("END");
            failure.setTotalSize(0);
            failure.setUrl(fileDownloadParameter.url);
            failure.setCanceled(false);
            failure.setErrorCode(errorCode);
            getPlugin().onECUDataFileDownloadStateChanged(null, failure);
            failure.recycle();
        }
    }
    public void UpdataEcuDataLocalFile(CallbackContext callbackContext, JSONArray array) {
        submitInThreadPool(callbackContext, () -> doUpdateEcuDataLocalFile(array));
    }
    private static void doUpdateEcuDataLocalFile(JSONArray array) {
        String json;
        try {
            json = array.getJSONObject(0).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // A local update is posted only for non-empty input. When no handler is available, nothing
        // is reported, unlike scoring and listing.
        if (!TextUtils.isEmpty(json)) {
            UploadFileParameter.ReqUploadFileParameter uploadFileParameter = JSON.parseObject(json, UploadFileParameter.ReqUploadFileParameter.class);
            EcuDataManager dataManager = BaseApplicationPlugin.draroNexContext.ecuDataCache;
            dataManager.ensureRunning();
            Handler scheduleHandlerIfAvailable = dataManager.getScheduleHandlerIfAvailable();
            if (scheduleHandlerIfAvailable != null) {
                // message 5: update a local ECU data file
                Message obtainMessage = scheduleHandlerIfAvailable.obtainMessage(5);
                obtainMessage.obj = uploadFileParameter;
                scheduleHandlerIfAvailable.sendMessageDelayed(obtainMessage, 10l);
            }
        }
    }
    public void getEcuDataLocalBackups(CallbackContext callbackContext, JSONArray array) {
        submitInThreadPool(callbackContext, () -> doGetEcuDataLocalBackups(array));
    }
    private static void doGetEcuDataLocalBackups(JSONArray array) {
        JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
        // path and keyword come through JsonHelper, but searchSubDir is read directly, so a
        // missing or non-boolean searchSubDir throws and aborts the request.
        JSONObject params = jsonHelper.getFirstObject(array);
        String stringField = jsonHelper.getStringField(params, "path");
        String stringField2 = jsonHelper.getStringField(params, "keyword");
        boolean searchSubDir;
        try {
            searchSubDir = params.getBoolean("searchSubDir");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        EcuDataManager dataManager = BaseApplicationPlugin.draroNexContext.ecuDataCache;
        dataManager.ensureRunning();
        Handler scheduleHandlerIfAvailable = dataManager.getScheduleHandlerIfAvailable();
        if (scheduleHandlerIfAvailable != null) {
            // message 4: list local backups
            Message obtainMessage = scheduleHandlerIfAvailable.obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putString("path", stringField);
            bundle.putString("keyword", stringField2);
            bundle.putBoolean("searchSubdir", searchSubDir);
            obtainMessage.setData(bundle);
            // Unlike the other messages, the arguments travel in a Bundle instead of msg.obj, and
            // the delay is 2 ms instead of 10.
            scheduleHandlerIfAvailable.sendMessageDelayed(obtainMessage, 2L);
        }
    }
    public void delEcuDataLocalBackups(CallbackContext callbackContext, JSONArray array) {
        // This is the only action submitted without the CallbackContext, so the worker answers the
        // callback itself.
        submitInThreadPool(() -> doDelEcuDataLocalBackups(array, callbackContext));
    }
    private void doDelEcuDataLocalBackups(JSONArray array, CallbackContext callbackContext) {
        String str;
        try {
            str = array.getJSONObject(0).getString("path");
        } catch (JSONException e) {
            e.printStackTrace();
            retResult(callbackContext, "0");
            return;
        }
        // fails early if the ECU data manager is not set up
        Objects.requireNonNull(BaseApplicationPlugin.draroNexContext.ecuDataCache);
        // The callback gets "1" when FileUtils.delete returns true and "0" otherwise; a missing
        // path also answers "0".
        retResult(callbackContext, (FileUtils.delete(str) ? "1" : "0"));
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void loadEcuData(EcuDataManagerExecutor executor, JSONArray args) { executor.doListEcuDataFile(args); }
    /**
     * Each entry point runs the worker in its body: loadEcuData lists files, saveEcuData scores,
     * deleteEcuData downloads, notifyEcuDataLoaded lists backups and notifyEcuDataSaved updates a
     * local file.
     */
    public static void saveEcuData(EcuDataManagerExecutor executor, JSONArray args) { executor.doScoreEcuDataFile(args); }
    public static void deleteEcuData(EcuDataManagerExecutor executor, JSONArray args) { executor.doDownloadEcuDataFile(args); }
    public static void notifyEcuDataLoaded(JSONArray args) { doGetEcuDataLocalBackups(args); }
    public static void notifyEcuDataSaved(JSONArray args) { doUpdateEcuDataLocalFile(args); }
}
