/*
 * Bridges callbacks from the native diagnostic layer to the Cordova JavaScript side, and forwards
 * some requests to the activity's main-thread handler. initJavascriptContext stores a kept-open
 * callback context. Most callbacks then wrap an event code, a source tag and a payload into a
 * JavascriptEvent string through getPluginResult and push it through retGlobalResult, which drops
 * the event when no open context exists. initialize creates a static DraroNexContext on first use,
 * or reuses it later, makes this instance its listener and cache listener, and starts it.
 * releaseResource stops that context and clears it. Instance fields remember the last firmware
 * progress and the last channel type notified, to suppress repeats, and a static field holds the
 * last network state for the offline-duration check kept in preferences.
 */
package com.peldatix.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.peldatix.JavascriptEvent;
import com.peldatix.MainActivity;
import com.peldatix.DraroNexApp;
import com.peldatix.activity.CaptureActivity;
import com.draronex.appcore.database.IDMMappingInfo;
import com.draronex.appcore.diagnosis.biz.ui.web.WebBrowsingController;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.VinDetailMessage;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.idm.IDMInfo;
import com.draronex.appcore.localpack.RemotePackageState;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.result.CheckAppVersionResult;
import com.draronex.dcloud.result.EcuListFileResult;
import com.draronex.dcloud.result.GetEVCategoryResult;
import com.draronex.dcloud.result.LoginResult;
import com.draronex.dcloud.result.RemotePackageInfo;
import com.draronex.dcloud.result.ResPushMessageResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.UserScoreResult;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.framework.AdvancePermissionManager;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.bt.BluetoothUtils;
import com.draronex.diagnostic.framework.AsyncExecutor;
import com.draronex.diagnostic.fwcom.media.IStartActivityForResultProxy;
import com.draronex.diagnostic.framework.AsyncExecutor;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.diagnostic.fwcom.vci.AbstractVCIChannel;
import com.draronex.diagnostic.fwcom.wifi.WifiScanner;
import com.draronex.settings.AppSettings;
import com.draronex.settings.SessionState;
import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.ConnectState;

import app.context.AggregateCallbacks;
import app.context.DiagnosticRunner;
import app.context.DraroNexContext;

import app.download2.DownloadListener;

import app.dummy.DummyServiceClient;

import app.handlers.PluginMessageHandler;

import app.packagecache.LocalPackageCache;

import app.profile.ConfigSyncTask;
import app.profile.ProfileConfigControllerTask;
import app.profile.ProgressListenerProxy;

import app.datastream.DataStreamPlayListener;
import app.datastream.PlayState;

import app.service.client.ServiceClientBase;

import app.storage.ConfigPaths;

import app.archive.FileUtils;

import app.vci.LegacyVciDetector;

import app.vin.VinInstallHandler;

import diag.log.DiagLog;

import print.PdfGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prefs.PreferenceStore;
import wifiscan.WifiScanItem;
import json.JsonUtil;
import w1.FirmwareState;

/**
 * One instance serves as the listener for the shared context and its many subsystems, so every
 * native notification ends up in this class and is turned into a JS event or a main-thread
 * message.
 */
public class BaseApplicationPlugin extends CordovaPlugin implements AggregateCallbacks, WifiScanner.IWifiScannerNotification, IStartActivityForResultProxy, DataStreamPlayListener, VinInstallHandler.InstallListener, PdfGenerator.GenerateCallback,
        DownloadListener, LocalPackageCache.CacheUpdateListener, AdvancePermissionManager.IAdvancePermissionManagerRequester, AdvancePermissionManager.IAdvancePermissionManagerListener {
    /**
     * 事件回调使用的CallbackContext对象实例
     */
    public CallbackContext eventCallbackContext = null;
    /**
     * Taken from MainActivity in initialize and null before that, which is why the request*
     * methods return early when it is unset. Its integer message codes select the work the
     * activity performs.
     */
    public PluginMessageHandler mainThreadHandler;
    public DraroNexApp draroNexApp;
    /**
     * Static, so a later plugin instance finds the context left by an earlier one. initialize uses
     * its null-ness to choose between bootMode 1 (fresh) and bootMode 2 (reused).
     */
    public static DraroNexContext draroNexContext;
    //记录启动模式
    public int bootMode = 0;
    /**
     * One-shot override for the serial number sent with a channel type 0 event.
     * notifyChannelProtocol uses it once and then resets it to empty.
     */
    public static String manualDisLastSerialNo = "";
    /**
     * -100 means no firmware progress has been reported since the last reset. Accepted progress
     * values lie between -1 and 101, so this sentinel never equals a real value.
     */
    public int mLastVciFirmwareUpgradePercent = -100;
    /**
     * -1 means no channel type has been notified yet, so the first real type always counts as a
     * change in isNeedNotifyChannelTypeChanged.
     */
    public int mLastNotifyChannelType = -1;
    public int mLastNotifyChannelTypeTimes = 0;
    /**
     * Static, starting at -1, so the first online report counts as a change and offlineExpired
     * resets the stored offline start time.
     */
    private static int lastNetworkState = -1;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return super.execute(action, args, callbackContext);
    }

    /**
     * Opens the long-lived event channel. NO_RESULT with keepCallback lets the JS callback stay
     * registered, so every later retGlobalResult reuses it. Events raised before this call are
     * dropped, not queued.
     */
    public void initJavascriptContext(CallbackContext callbackContext, JSONArray args) {
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        this.eventCallbackContext = callbackContext;
        callbackContext.sendPluginResult(result);
    }

    /**
     * Uses "PluginCore" as the source tag for events built without an explicit one.
     */
    private String getPluginResult(String code, Object data) {
        return getPluginResult(code, "PluginCore", data);
    }

    /**
     * The whole event, including data, is serialized by JavascriptEvent.toString at this point, so
     * later changes to the data object do not affect what is sent.
     */
    private String getPluginResult(String code, String from, Object data) {
        return new JavascriptEvent<>().setCode(code).setFrom(from).setData(data).toString();
    }

    /**
     * Sends only while the event context exists and is not finished, and keeps the callback open
     * so further events can follow on it.
     */
    public void retGlobalResult(String result) {
        if (eventCallbackContext != null && !eventCallbackContext.isFinished()) {
            retResult(eventCallbackContext, result, true);
        }
    }

    /**
     * Sends the array directly as the plugin result rather than wrapping it in a JavascriptEvent,
     * and keeps the callback open.
     */
    public void retGlobalResult(JSONArray result) {
        if (eventCallbackContext != null && !eventCallbackContext.isFinished() && eventCallbackContext != null && !eventCallbackContext.isFinished()) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
            pluginResult.setKeepCallback(true);
            eventCallbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Sends the object directly as the plugin result, unwrapped, and keeps the callback open.
     */
    public void retGlobalResult(JSONObject result) {
        if (eventCallbackContext != null && !eventCallbackContext.isFinished() && eventCallbackContext != null && !eventCallbackContext.isFinished()) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
            pluginResult.setKeepCallback(true);
            eventCallbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Example: retGlobalResult("WIFI_STATE", 3) sends an event with code WIFI_STATE, source
     * PluginCore and data 3 over the stored context.
     */
    public void retGlobalResult(String code, Object data) {
        retGlobalResult(getPluginResult(code, data));
    }

    /**
     * Same as the two-argument form, but the caller supplies the source tag instead of PluginCore.
     */
    public void retGlobalResult(String code, String from, Object data) {
        retGlobalResult(getPluginResult(code, from, data));
    }

    /**
     * Null-safe entry for a per-call response. b is the keepCallback flag: true leaves the JS
     * callback open for more results.
     */
    public void retResultNew(CallbackContext callbackContext, String result, boolean b) {
        if (callbackContext != null) {
            retResult(callbackContext, result, b);
        }
    }

    /**
     * One-shot response: keepCallback is false, so the JS callback is released after this single
     * event.
     */
    public void retResult(CallbackContext callbackContext, String result, String from, Object data) {
        if (callbackContext != null) {
            retResult(callbackContext, getPluginResult(result, from, data), false);
        }
    }

    /**
     * Like the one-shot form, but b chooses whether the callback stays open. Finished contexts are
     * skipped.
     */
    public void retResult(CallbackContext callbackContext, String result, String from, Object data, boolean b) {
        if (callbackContext != null && !callbackContext.isFinished()) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, getPluginResult(result, from, data));
            pluginResult.setKeepCallback(b);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Lowest-level string sender used by several overloads above. b becomes the keepCallback flag.
     */
    public void retResult(CallbackContext callbackContext, String result, boolean b) {
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
            pluginResult.setKeepCallback(b);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Skips null or finished contexts. b becomes the keepCallback flag.
     */
    public void retResult(CallbackContext callbackContext, JSONArray result, boolean b) {
        if (callbackContext != null && !callbackContext.isFinished()) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
            pluginResult.setKeepCallback(b);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Same as the JSONArray overload, for an object payload.
     */
    public void retResult(CallbackContext callbackContext, JSONObject result, boolean b) {
        if (callbackContext != null && !callbackContext.isFinished()) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
            pluginResult.setKeepCallback(b);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Ends a call without data. keepCallback false releases the JS callback.
     */
    public void retNoResult(CallbackContext callbackContext) {
        if (callbackContext != null && !callbackContext.isFinished()) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * -- 初始化插件数据源注意：此函数在插件实例（MainActivity）初始化之后，自动调用；插件数据初始化的工作放在这里完成 !!不适合在构造函数或者init()函数里面实现
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The base class is initialized first so its own fields are ready before the shared
        // context is wired up.
        super.initialize(cordova, webView);
        this.cordova = cordova;
        // Assumes the host activity is MainActivity. Any other activity makes this cast throw
        // ClassCastException.
        MainActivity activity = (MainActivity) cordova.getActivity();
        this.mainThreadHandler = activity.getMainThreadHandler();
        draroNexApp = (DraroNexApp) activity.getApplication();
        // The first instance builds the context from the application's environment builder. Either
        // way, the newest instance replaces any earlier listener.
        if (draroNexContext == null) {
            draroNexContext = new DraroNexContext(draroNexApp.environmentBuilder);
            bootMode = 1;
            draroNexContext.listener = this;
        } else {
            bootMode = 2;
            draroNexContext.listener = this;
        }
        // Registers for package cache updates before start, so updates raised during start can
        // reach onLocalPackageCacheUpdated.
        draroNexContext.localPackageCache.addListener(this);
        draroNexContext.start();
    }

    /**
     * Stops the context and clears the static reference, so the next initialize builds a fresh one
     * with bootMode 1. Calling it twice is harmless because of the null check.
     */
    public void releaseResource() {
        if (draroNexContext != null) {
            draroNexContext.stop();
            draroNexContext.listener = null;
            draroNexContext = null;
        }
    }

    @Override
    public void loginCompleted(OperatingResult<LoginResult> result) {
        // 转换登录返回的错误码
        if (result == null) {
            // A missing result is reported as a lost cloud connection with code 20001.
            result = new OperatingResult<>();
            result.ErrorCode = 20001;
            result.Message = "ERR_CLOUD_CONNECTION_LOST";
        } else if (result.ErrorCode > 0 && result.ErrorCode < 20101) {
            // Moves server codes 1 to 20100 into the plugin's range, for example 5 becomes 20105.
            // Zero, negative codes and codes from 20101 up pass through unchanged.
            result.ErrorCode = result.ErrorCode + 20100;
        }
        retGlobalResult("LOGIN_RESULT", result);
    }

    public void setProfileSerialNo(String serialNo) {
        // Writes and saves only when the serial number changes, so repeated channel notifications
        // do not re-save app info. serialNo must not be null because equals is called on it.
        if (!serialNo.equals(BaseApplicationPlugin.draroNexContext.getUserProfile().getSerialNo())) {
            // Both the profile serial number and the VCI serial number are set to the same value.
            BaseApplicationPlugin.draroNexContext.getUserProfile().setSerialNo(serialNo);
            BaseApplicationPlugin.draroNexContext.getUserProfile().setVciSerialNo(serialNo);
            draroNexContext.settings.state.appInfo.save();
        }

    }

    private void clearLastSerialNos() {
        // Drops the remembered VCI serial list and persists that. retNetworkState calls this once
        // the offline period has expired.
        BaseApplicationPlugin.draroNexContext.getUserProfile().setVciSerialNos(null);
        BaseApplicationPlugin.draroNexContext.settings.state.appInfo.save();
    }

    public void loadOnlineProfile() {
        ProgressListenerProxy listenerProxy = new ProgressListenerProxy();
        SessionState session = draroNexContext.settings.state;
        // Does nothing when the device has no serial number.
        if (!TextUtils.isEmpty(DeviceInfo.getSerialNo(AppContext.getContext()))) {
            List<CompletableFuture<?>> tasks = new ArrayList<>();
            tasks.add(AsyncExecutor.runAsync(new ConfigSyncTask(session, listenerProxy, 1)));
            tasks.add(AsyncExecutor.runAsync(new ProfileConfigControllerTask(session, listenerProxy)));
            // Blocks the calling thread until both tasks end. A task that fails makes join throw
            // CompletionException, so the log line is then skipped.
            CompletableFuture.allOf(tasks.toArray(new CompletableFuture[0])).join();
            Log.d("StartPage", "Profile loading completed.....");
        }

    }

    /**
     * Passes FRAME, START and STOP through as optCode. Any other state leaves optCode at its
     * default, but the event is still sent with state true.
     */
    @Override
    public void onDataStreamPlayNotify(PlayState notification) {
        JavascriptEvent.DataStreamPlayerState state = new JavascriptEvent.DataStreamPlayerState();
        switch (notification.getState()) {
            case "FRAME":
                state.optCode = "FRAME";
                break;
            case "START":
                state.optCode = "START";
                break;
            case "STOP":
                state.optCode = "STOP";
                break;
            default:
        }
        state.state = true;
        state.notification = notification;
        Log.d("PluginCore", "C/T: " + state.notification.getCurrentFrameIndex() + "/" + state.notification.getFrameCount() + ", ErrorCode: " + state.notification.getErrorCode() + ", OptCode: " + state.optCode);
        retGlobalResult("DATA_STREAM_PLAYER_STATE", state);
    }

    /**
     * Applies side effects for a few message codes, then forwards every message as
     * DIAGNOSTIC_DATA, whatever its code.
     */
    @Override
    public void onDiagnosticMessageArrived(DiagnosticMessage message) {
        switch (message.getCode()) {
            case 40:
                // The message body is handed to the IDM manager as the URI to select.
                draroNexContext.idmManager.selectIDMURI(message.getBody());
                break;
            case 14:
                // Closes any open firmware progress display before keep-screen-on and voltage
                // reading are switched off.
                stopVciFirmwareUpgradeIfNecessary();
                requestKeepScreenOn(false);
                requestAutoReadVehicleVoltage(false);
                break;
            case 0:
                // Switches on both keep-screen-on and automatic voltage reading. Code 105 below
                // switches on only the first.
                requestKeepScreenOn(true);
                requestAutoReadVehicleVoltage(true);
                break;
            case 105:
                requestKeepScreenOn(true);
                break;
            default:
                break;
        }
        retGlobalResult("DIAGNOSTIC_DATA", message);
    }

    /**
     * pid selects the event code and how body is decoded. An unknown pid returns without sending
     * anything.
     */
    @Override
    public void onDiagnosticUserMessageArrived(int mid, int pid, byte[] body) {
        String code = "";
        Object data = "";
        switch (pid) {
            case 1:
                code = "DIAGNOSTIC_PATH";
                try {
                    data = new String(body, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                code = "VIN_SCAN_BEGIN";
                break;
            case 3:
                // The runner is stopped before the disconnect check, so it stops even when no VIN
                // result is reported.
                draroNexContext.diagnosisRunner.stopDavmRun();
                code = "VIN_SCAN_END";
                try {
                    DiagnosticRunner runner = draroNexContext.diagnosisRunner;
                    // 若有待通知的连接状态，则只通知连接状态，不再上报VIN扫描结果
                    if (runner.vinScanDisconnected.get()) {
                        runner.vinScanDisconnected.set(false);
                        runner.sendConnectError(ConnectState.ERROR_NONE);
                        return;
                    }
                    // Decodes the body as UTF-8 and sends it as VIN_SCAN_END data.
                    data = new String(body, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                code = "VIN_DETAIL";
                try {
                    String vin = new String(body, StandardCharsets.UTF_8);
                    // An empty body, or JSON that fails to parse into VinDetailMessage, sends
                    // VIN_DETAIL with null data.
                    if (!TextUtils.isEmpty(vin)) {
                        data = JSON.parseObject(vin, VinDetailMessage.class);
                    } else {
                        data = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    data = null;
                }
                break;
            case 5:
                code = "SELF_TEST_RESULT";
                JavascriptEvent.SelfTestItemResult itemResult = new JavascriptEvent.SelfTestItemResult();
                // Needs at least two bytes in body. Byte 0 is the item and byte 1 equal to 1 means
                // passed, so for example {7, 1} gives item 7 with state true.
                itemResult.item = body[0];
                itemResult.state = body[1] == 1;
                data = itemResult;
                break;
            case 6:
                code = "EVENT_SELF_TEST_RESULT_NEW";
                // Decoded with the platform default charset, unlike the UTF-8 cases above.
                data = new String(body);
                break;
            default:
                return;
        }
        retGlobalResult(code, data);
    }

    /**
     * Posts message 11 with the item's bundle to the main thread. Nothing is posted when the
     * handler or the item is null.
     */
    @Override
    public void onWebBrowsingCalled(WebBrowsingController.WebBrowsingItem notification) {
        if (mainThreadHandler != null && notification != null) {
            Message message = mainThreadHandler.obtainMessage(11);
            message.setData(notification.getBundle());
            mainThreadHandler.sendMessage(message);
        }
    }

    @Override
    public void updaterStateListPrepared(List<RemotePackageState> states) {
        // Forwards the prepared list of package states to JS unchanged.
        retGlobalResult("UPGRADE_LIST_PREPARED", states);
    }

    public void updaterStateChange(RemotePackageState state) {
        // Reports a single package state change.
        retGlobalResult("UPGRADE_STATE_CHANGE", state);
    }

    @Override
    public void updaterBatchStateChange(List<RemotePackageState> state) {
        // Reports a batch of package state changes.
        retGlobalResult("UPGRADE_STATES_CHANGE", state);
    }

    /**
     * Starts the system crop activity on a local image. It returns silently when there is no
     * activity or the file does not exist.
     */
    public void cropImage(String path, int outputX, int outputY) {
        if (this.cordova == null || this.cordova.getActivity() == null) {
            return;
        }
        if (!TextUtils.isEmpty(path) && path.startsWith("file://")) {
            path = path.substring(7);
        }
        if (!FileUtils.fileExists(path)) {
            return;
        }
        //启动系统图片裁剪程序
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The crop result goes to a fixed marker file. Deleting it first keeps an old crop from
        // being taken for the new one.
        String markerFilePath = ConfigPaths.getMarkerFilePath(this.cordova.getActivity());
        if (FileUtils.fileExists(markerFilePath)) {
            FileUtils.deleteFile(markerFilePath);
        }
        // The output is given as a plain file Uri, while the input below goes through
        // FileProvider.
        Uri outputUri = Uri.fromFile(new File(markerFilePath));
        //使用FileProvider获取Uri，并设置Uri读取权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The FileProvider authority is the app's package name, and the read grant added above
        // lets the crop activity open this content Uri.
        Uri inputUri = FileProvider
                .getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName(), new File(path));
        intent.setDataAndType(inputUri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", true);
        //设置裁剪区域是否可以缩小和放大。true为可以选择裁剪框，执行缩放；false为裁剪框固定
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeed", true);//去黑边
        //设置裁剪框的比例为1:1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //设置输出大小
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);//设置为不返回数据
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Request code 1993 identifies this crop when the activity result comes back to this
        // plugin.
        startActivityForResult(intent, 1993);
    }

    public void startBarcodeScan() {
        if (this.cordova == null) {
            return;
        }
        Intent intent = new Intent(this.cordova.getActivity(), CaptureActivity.class);
        // SINGLE_TOP plus CLEAR_TOP reuses an existing CaptureActivity and drops any activities
        // above it, instead of stacking a second scanner.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1989 identifies the scan result.
        startActivityForResult(intent, 1989);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Goes through Cordova so the result is delivered back to this plugin instance.
        cordova.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void pushMessgeCompleted(OperatingResult<ResPushMessageResult> result) {
        // Forwards the push-message result unchanged.
        retGlobalResult("EVENT_PUSH_MESSAGE_RESULT", result);
    }

    @Override
    public void checkApplicationCompleted(OperatingResult<CheckAppVersionResult> operatingResult, boolean userForce) {
        // NEW_APP_PREPARED is sent only for a successful check that flags NeedUpgrade while
        // settings.state.enabled is false.
        if (operatingResult != null && operatingResult.ErrorCode == 0 && operatingResult.Result != null && Boolean.TRUE.equals(operatingResult.Result.NeedUpgrade) && !draroNexContext.settings.state.enabled) {
            if (operatingResult.Result.NeedUpgrade != null && operatingResult.Result.NeedUpgrade) {
                retGlobalResult("NEW_APP_PREPARED", operatingResult.Result.getUpdateInfo());
            }
        } else if (!userForce) {
            // When no upgrade is offered and the check was not user-forced, JS gets code 20003. A
            // forced check with no upgrade sends nothing.
            OperatingResult result = new OperatingResult();
            result.ErrorCode = 20003;
            result.Message = "DO NOT NEED UPDATE";
            retGlobalResult("VERSION_CHECK_RESULT", result);
        }
    }

    @Override
    public void onEvCategoryConfigLoadCompleted(List<GetEVCategoryResult.CategoryLabels> result) {
        // The categories are serialized to a JSON string first, so the event's data is a string,
        // not an object.
        retGlobalResult("EVENT_LIST_CLASSIFICATION", JsonUtil.toJSONString(result));
    }



    public void requestKeepScreenOn(boolean b) {
        if (mainThreadHandler == null) {
            return;
        }
        // Message 5 when b is true, 6 otherwise. This is a no-op before initialize has set the
        // handler.
        mainThreadHandler.sendEmptyMessage(b ? 5 : 6);
    }

    public void requestAutoReadVehicleVoltage(boolean b) {
        if (mainThreadHandler == null) {
            return;
        }
        // Message 9 when b is true, 10 otherwise.
        mainThreadHandler.sendEmptyMessage(b ? 9 : 10);
    }

    public void requestGenerateReportPDF(Bundle bundle) {
        if (mainThreadHandler == null) {
            return;
        }
        // Message 0 carries the report parameters in its bundle. The PDF outcome comes back
        // through onGenerateSuccess or onGenerateFailed.
        Message msg = mainThreadHandler.obtainMessage(0);
        msg.setData(bundle);
        mainThreadHandler.sendMessage(msg);
    }

    @Override
    public void onGenerateSuccess(String fileName, String reportInfo, int reportID) {
        Object o = null;
        String code = "";
        // A non-zero reportID marks a saved report. Zero marks a plain print job, reported with a
        // different event code.
        if (reportID != 0) {
            // 保存报告缓存记录
            File file = new File(fileName);
            // The MD5 and report info are cached only when the generated file exists, but the
            // success event is sent either way.
            if (file.exists() && file.isFile()) {
                String md5Hash = FileUtils.calculateFileMD5(file);
                draroNexContext.diagnosisRunner.diagnosisState.reportService.updatePdfInfo(reportID, md5Hash, reportInfo);
            }

            JavascriptEvent.GenerateReportPDFResult result = new JavascriptEvent.GenerateReportPDFResult();
            result.state = true;
            result.pdfPath = fileName;
            result.reportId = reportID;
            o = result;
            code = "GENERATE_REPORT_PDF_RESULT";
        } else {
            JavascriptEvent.PrintPdfState state = new JavascriptEvent.PrintPdfState();
            state.state = true;
            state.filePath = fileName;
            o = state;
            code = "PRINT_PDF_RESULT";
        }
        // Code and payload were chosen by the reportID branch above.
        retGlobalResult(code, o);
    }

    @Override
    public void onGenerateFailed(int reportID) {
        Object o = null;
        String code = "";
        // Uses the same split as success: a non-zero reportID gives a report result with a null
        // path, and zero gives a print state with a null file.
        if (reportID != 0) {
            JavascriptEvent.GenerateReportPDFResult result = new JavascriptEvent.GenerateReportPDFResult();
            result.state = false;
            result.pdfPath = null;
            result.reportId = reportID;
            o = result;
            code = "GENERATE_REPORT_PDF_RESULT";
        } else {
            JavascriptEvent.PrintPdfState state = new JavascriptEvent.PrintPdfState();
            state.state = false;
            state.filePath = null;
            o = state;
            code = "PRINT_PDF_RESULT";
        }
        retGlobalResult(code, o);
    }

    //-------------------------------------------------------
    @Override
    public void onDummyServiceResult(DummyServiceClient client, ServiceInvokeNotification notification) {
    }

    @Override
    public void onDummyServiceConnected(DummyServiceClient client) {
    }

    @Override
    public void onDummyServiceDisconnected(DummyServiceClient client) {
    }

    @Override
    public void onServiceConnected(ServiceClientBase<?, ?> client) {
    }

    @Override
    public void onServiceDisconnected(ServiceClientBase<?, ?> client) {
    }

    @Override
    public void onServiceResult(ServiceClientBase<?, ?> client, ServiceInvokeNotification notification) {
        // Only the download service client is handled. Notifications from any other client are
        // ignored.
        switch (client.getName()) {
            case "DownloadServiceClient":
                // Assumes the download client always delivers a DownloadNotification. Any other
                // type throws ClassCastException.
                DownloadNotification downloadNotification = (DownloadNotification) notification;

                JavascriptEvent.DownloadProgressResult result = new JavascriptEvent.DownloadProgressResult();
                result.currentSize = downloadNotification.getCurrentSize();
                result.owner = downloadNotification.getServiceName();
                result.totalSize = downloadNotification.getTotalSize();
                result.url = downloadNotification.getUrl();
                // The cast truncates fractional progress, so 42.9 is sent as 42.
                result.progress = (int) downloadNotification.getProgress();

                retGlobalResult("DOWNLOAD_PROGRESS_RESULT", result);
                break;
        }
    }

    //-------------------------------------------------------
    @Override
    public void onWifiStateChanged(int wifiState) {
        // Forwards the raw Wi-Fi state integer.
        retGlobalResult("WIFI_STATE", wifiState);
    }

    @Override
    public void onWifiScanResult(List<WifiScanItem> wifiInfoList) {
        // Forwards the scan list as the event data.
        retGlobalResult("WIFI_SCAN_RESULT", wifiInfoList);
    }

    //-------------------------------------------------------
    @Override
    public void onScreenState(int state) {
        // On devices with an integrated VCI there is no detector work to pause or resume.
        if (DeviceInfo.isVCIIntegrated(AppContext.getContext())){
            return;
        }
        // State 1 pauses detection.
        if (state == 1) {
            //暂停检测
            DiagLog.debug("Screen close, we need to pause vci detector.");
            draroNexContext.vciDetector.pauseDetect();
        }
        // Queried for every state, but used only for state 0.
        List<AbstractVCIChannel> alVciChannel = draroNexContext.vciDetector.getOpenChannels();
        // Resumes only when the screen is on and no channel is open. With a channel open,
        // detection stays as it is.
        if (state == 0 && ArrayUtil.isNullOrEmpty(alVciChannel)) {
            DiagLog.debug("Screen open, may be from deep sleep, we try to resume vci detector.");
            LegacyVciDetector detector = draroNexContext.vciDetector;
            DiagLog.debugFormat("%s resume, sleep reset: %s", "VCIDetector", String.valueOf(true));
            // A detector that is not running is left alone. A running one is unpaused and a
            // detection is scheduled 1000 ms later.
            if (detector.isRunning()) {
                detector.paused.set(false);
                DiagLog.debugFormat("%s resume, post detect work...", "VCIDetector");
                detector.scheduleDetect(1000);
            }
        }
    }

    @Override
    public void onChannelOpened(AbstractVCIChannel channel) {
        // Integrated-VCI devices skip channel-type notification.
        if (DeviceInfo.isVCIIntegrated(AppContext.getContext())){
            return;
        }
        // Re-evaluates the channel type without forcing, so JS hears about it only if the type
        // changed.
        checkAvailableChannels();
    }

    @Override
    public void onChannelClosed(AbstractVCIChannel prev, VCIDevice.ChannelCloseInfo closeInfo) {
        // Cleared before the integrated-device check, so the cached firmware is dropped on every
        // channel close.
        if (FirmwareState.cachedFirmware != null) {
            FirmwareState.cachedFirmware = null;
            DiagLog.verbose("FWBiz vci firmware cache clear.");
        }

        if (DeviceInfo.isVCIIntegrated(AppContext.getContext())){
            return;
        }
        boolean isDiscovering = BluetoothUtils.isScanning();
        Log.d("PluginCore", "isDiscovering:" + isDiscovering);
        // Forces a notification only when Bluetooth is not scanning, so JS learns of the close
        // even if the computed type has not changed. During a scan only a real change is reported.
        if (isDiscovering) {
            checkAvailableChannels(false);
        }else{
            checkAvailableChannels(true);
        }
    }

    @Override
    public void onChannelChanged(AbstractVCIChannel prev, AbstractVCIChannel current) {
    }

    @Override
    public void onECUDataScoreCompleted(StateResult<UserScoreResult> scoreResult) {
        JavascriptEvent.ECUDataUserScoreResult result = new JavascriptEvent.ECUDataUserScoreResult();
        result.errorText = null;
        // A missing result becomes error 20002. With a result, the fields are copied only when it
        // carries data.
        if (scoreResult == null) {
            result.errorCode = 20002;
        } else {
            result.errorCode = scoreResult.code;
            if (scoreResult.data != null) {
                result.download_count = scoreResult.data.download_count;
                result.lastModified = scoreResult.data.lastModified;
                result.md5 = scoreResult.data.md5;
                result.url = scoreResult.data.url;
                result.score = scoreResult.data.score;
                result.size = scoreResult.data.size;
                result.use_count = scoreResult.data.use_count;
            }
        }
        retGlobalResult("ECU_DATA_USER_SCORE", result);
    }

    @Override
    public void onECUDataListFileCompleted(StateResult<EcuListFileResult> listFileResult) {
        JavascriptEvent.ECUDataListFileResult result = new JavascriptEvent.ECUDataListFileResult();
        result.errorText = null;
        // Same null handling as the score callback, with 20002 for a missing result.
        if (listFileResult == null) {
            result.errorCode = 20002;
        } else {
            result.errorCode = listFileResult.code;
            if (listFileResult.data != null) {
                result.parent_abs_path = listFileResult.data.parent_abs_path;
                result.commonPrefixes = listFileResult.data.commonPrefixes;
                result.marker = listFileResult.data.marker;
                result.maxKeys = listFileResult.data.maxKeys;
                result.nextMarker = listFileResult.data.nextMarker;
                result.objectSummaries = listFileResult.data.objectSummaries;
            }
        }
        // The event string is built inside this call, so clearing objectSummaries afterwards does
        // not change what JS received.
        retGlobalResult("ECU_DATA_LIST_FILE", result);
        if (result.objectSummaries != null) {
            result.objectSummaries = null;
        }
    }

    @Override
    public void onECUDataUpdateNotificationCompleted(StateResult<String> updataresult) {
        JavascriptEvent.ECUDataUpdataResult result = new JavascriptEvent.ECUDataUpdataResult();
        // Copies the result's code and message into the event.
        result.errorCode = updataresult.code;
        result.errorText = updataresult.msg;
        retGlobalResult("ECU_DATA_UPDATA_BACKUPS", result);
    }

    @Override
    public void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> scanResult) {
        JavascriptEvent.EcuDataLocalResult result = new JavascriptEvent.EcuDataLocalResult();
        // A missing scan result becomes 20002. Otherwise code and message are copied, and the path
        // and listings only when data is present.
        if (scanResult == null) {
            result.errorCode = 20002;
        } else {
            result.errorCode = scanResult.code;
            result.errorText = scanResult.msg;
            if (scanResult.data != null) {
                result.parentPath = scanResult.data.parentPath;
                result.dirs = scanResult.data.dirs;
                result.files = scanResult.data.files;
            }
        }
        retGlobalResult("ECU_DATA_BACKUPS", result);
    }

    @Override
    public void onECUDataDownloadNotificationCompleted(StateResult<String> state) {
    }

    @Override
    public void onECUDataFileDownloadStateChanged(DownloadTask task, DownloadNotification notification) {
        // Ignores a null notification, an empty state, or a task whose parameters hide progress. A
        // null task still passes this check.
        if (notification == null ||
                TextUtils.isEmpty(notification.getState()) ||
                (task != null && !task.parameter.isShowProgress())) {
            return;
        }
        // START, PROGRESS and END go to the matching user-download handlers. Any other state is
        // ignored.
        if (notification.getState().equals("START")) {
            onDownloadStart(task, notification);
        } else if (notification.getState().equals("PROGRESS")) {
            onDownloadProgressChanged(task, notification);
        } else if (notification.getState().equals("END")) {
            onDownloadCompleted(task, notification);
        }
    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int progress) {
        final int STATUS_NA = 0;      // 尚未烧录
        final int STATUS_SOLID = 1;   // 烧录完成，或无需烧录
        final int STATUS_FLASHING = 2;// 正在烧录
        // Values outside -1 to 101 are ignored.
        if ((progress < -1) || (progress > 101)) {
            return;
        }

        // Repeats of the last value are dropped, so each percentage is sent at most once in a row.
        if (mLastVciFirmwareUpgradePercent == progress) {
            return;
        } else {
            mLastVciFirmwareUpgradePercent = progress;
        }
        HashMap<String, Integer> map = new HashMap<>();
        map.put("errorCode", -1);
        map.put("percent", -1);
        // -1 sends status 0 with errorCode and percent -1. 101 sends status 1 with errorCode 0.
        // Any value from 0 to 100, such as 37, sends status 2 with percent 37 and errorCode -1.
        switch (progress) {
            case -1: {
                map.put("status", STATUS_NA);
                break;
            }
            case 101: {
                map.put("status", STATUS_SOLID);
                map.put("errorCode", 0);
                // Once the upgrade completes, the cached firmware is dropped.
                if (FirmwareState.cachedFirmware != null) {
                    FirmwareState.cachedFirmware = null;
                    DiagLog.verbose("FWBiz vci firmware cache clear.");
                }
                break;
            }
            default: {
                map.put("status", STATUS_FLASHING);
                map.put("percent", progress);
                break;
            }
        }
        retGlobalResult("VCI_FIRMWARE_UPGRADE", map);
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int progress) {
    }

    public void stopVciFirmwareUpgradeIfNecessary() {
        final int STATUS_SOLID = 1;   // 烧录完成，或无需烧录
        // Acts only if progress was reported since the last reset. It then sends a final status 1
        // with no percent or errorCode and resets the sentinel, so a second call sends nothing.
        if (mLastVciFirmwareUpgradePercent != -100) {
            mLastVciFirmwareUpgradePercent = -100;

            HashMap<String, Integer> map = new HashMap<>();
            map.put("status", STATUS_SOLID);
            retGlobalResult("VCI_FIRMWARE_UPGRADE", map);
        }
    }

    public void notifyUIDeviceNetworkState(boolean availableAuth) {
        // 如果是网络可用，直接更新状态，否则延迟后重新检测网络状态
        if (availableAuth) {
            // An available network is reported as 1 at once. Otherwise the state is checked again
            // after a delay on a background thread.
            retNetworkState(1);
        } else {
            AsyncExecutor.runAsync(() -> notifyUIDeviceNetworkStateDelayed());
        }
    }

    private void notifyUIDeviceNetworkStateDelayed() {
        // Waits 1000 ms, then reads isNetworkReady and reports 1 or 0. This runs off the caller's
        // thread.
        CommonUtils.sleep(1000L);
        boolean tempAvailable = draroNexContext.settings.state.isNetworkReady();
        Log.d("PluginCore", "notifyUIDeviceNetworkState tempAvailable:" + tempAvailable);
        retNetworkState(tempAvailable?1:0);
    }

    private void retNetworkState(int state) {
        // Once offline has lasted 30 days, state 2 replaces the reported value and the remembered
        // serial numbers are cleared.
        if (offlineExpired(state)) {
            state = 2;
            clearLastSerialNos();
            Log.e("PluginCore", "-->lost 30！");
        }
        retGlobalResult("DEVICE_NETWORK_STATE", state);
    }

    public void checkAvailableChannels() {
        // Non-forced form, used when a channel opens.
        checkAvailableChannels(false);
    }

    public void checkAvailableChannels(boolean forceNotify) {
        // 1 when any open channel has channelType 2, otherwise 0, including when the context or
        // detector is missing. notifyChannelProtocol then replaces this value with the Bluetooth
        // state whenever they differ.
        int channelType = 0;
        if (draroNexContext != null && draroNexContext.vciDetector != null) {
            List<AbstractVCIChannel> channels = draroNexContext.vciDetector.getOpenChannels();
            if (channels != null && channels.size() > 0) {
                for (AbstractVCIChannel channel : channels) {
                    if (channel.channelType == 2) {
                        channelType = 1;
                        break;
                    }
                }
            }
        }
        notifyChannelProtocol(channelType, forceNotify);
    }

    private void clearLastNotifyChannelTypeCache() {
        // After this reset, the next isNeedNotifyChannelTypeChanged call sees a change and
        // notifies.
        mLastNotifyChannelType = -1;
        mLastNotifyChannelTypeTimes = 0;
    }

    /**
     * Returns true on a type change and then false for repeats. For example, calls with 0, 0, 1, 1
     * give true, false, true, false, because a change sets the count to 1, which blocks the
     * repeat.
     */
    private boolean isNeedNotifyChannelTypeChanged(int channelType) {
        boolean needNotify = false;
        if (mLastNotifyChannelType != channelType) {
            mLastNotifyChannelType = channelType;
            Log.d("PluginCore", "isNeedNotifyChannelTypeChanged: " + channelType);
            mLastNotifyChannelTypeTimes = 1;
            needNotify = true;
        } else {
            if (mLastNotifyChannelTypeTimes >= 1) {
                needNotify = false;
            } else {
                mLastNotifyChannelTypeTimes += 1;
                needNotify = true;
            }
        }
        return needNotify;
    }

    @Override
    public void onDownloadTaskCompleted(DownloadTask task) {
        // Task-level summary: it carries the canceled, failed and completed counts, with sizes
        // zero and no url.
        JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
        state.canceled = task.isCanceled();
        state.canceledNum = task.canceledCount;
        state.currentSize = 0;
        state.errorCode = 0;
        state.failedNum = task.failedCount;
        state.hasError = false;
        state.state = "TASK_END";
        state.successNum = task.completedCount;
        state.totalSize = 0;
        state.url = null;
        retGlobalResult("USER_DOWNLOAD_STATE", state);
    }

    @Override
    public void onDownloadCompleted(DownloadTask task, DownloadNotification notification) {
        JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
        // Per-file completion, with counts zero and sizes, error and url taken from the
        // notification.
        state.canceled = notification.isCanceled();
        state.canceledNum = 0;
        state.currentSize = notification.getCurrentSize();
        state.errorCode = notification.getErrorCode();
        state.errorText = notification.getErrorText();
        state.failedNum = 0;
        state.hasError = notification.isHasError();
        state.state = "COMPLETED";
        state.successNum = 0;
        state.totalSize = notification.getTotalSize();
        state.url = notification.getUrl();
        // The target path is given only for a download that was neither canceled nor failed. It is
        // the app's external downloads directory plus the url's last segment, so "x/y/a.zip" gives
        // "<downloads>/a.zip".
        if (!state.canceled && !state.hasError) {
            String directory = AppContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String fileName = state.url.substring(state.url.lastIndexOf("/") + 1);
            state.targetFile = directory + "/" + fileName;
        }
        retGlobalResult("USER_DOWNLOAD_STATE", state);
    }

    @Override
    public void onDownloadProgressChanged(DownloadTask task, DownloadNotification notification) {
        // Progress event: same fields as completion, but with no target file.
        JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
        state.canceled = notification.isCanceled();
        state.canceledNum = 0;
        state.currentSize = notification.getCurrentSize();
        state.errorCode = notification.getErrorCode();
        state.errorText = notification.getErrorText();
        state.failedNum = 0;
        state.hasError = notification.isHasError();
        state.state = "PROGRESS";
        state.successNum = 0;
        state.totalSize = notification.getTotalSize();
        state.url = notification.getUrl();
        retGlobalResult("USER_DOWNLOAD_STATE", state);
    }

    @Override
    public void onDownloadStart(DownloadTask task, DownloadNotification notification) {
        // Start event: only canceled and url come from the notification. Sizes and error fields
        // are zero or false.
        JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
        state.canceled = notification.isCanceled();
        state.canceledNum = 0;
        state.currentSize = 0;
        state.errorCode = 0;
        state.failedNum = 0;
        state.hasError = false;
        state.state = "START";
        state.successNum = 0;
        state.totalSize = 0;
        state.url = notification.getUrl();
        retGlobalResult("USER_DOWNLOAD_STATE", state);
    }

    //-------------------------------------------------
    @Override
    public void onPMDisconnect() {
    }

    @Override
    public void onPMReady() {
    }

    @Override
    public void onPMGetPackageInfo(DiagnosticPackageInfo diagnosticPackageInfo, DiagnosticPackageServiceNotification notification) {
        // Forwards the package info object as LOCAL_PACKAGE_INFO.
        retGlobalResult("LOCAL_PACKAGE_INFO", diagnosticPackageInfo);
    }

    @Override
    public void onPMGetPackageTree(DiagnosticPackageMenuNode menu, DiagnosticPackageServiceNotification notification) {
    }

    @Override
    public void onPMInstallCompleted(String packageId, String path, boolean upgraded, boolean success, int errorCode, String errorText) {
        // Reports path, success and error details. packageId and upgraded are not part of the
        // event.
        JavascriptEvent.PackageInstallResult result = new JavascriptEvent.PackageInstallResult();
        result.path = path;
        result.success = success;
        result.errorCode = errorCode;
        result.errorText = errorText;
        retGlobalResult("PACKAGE_INSTALL_RESULT", result);
    }

    @Override
    public void onPMUninstallCompleted(String path, boolean success, int errorCode, String errorText) {
        // The updater's last result is cleared before the uninstall outcome is reported.
        draroNexContext.packageUpdater.clearLastResult();
        JavascriptEvent.PackageInstallResult result = new JavascriptEvent.PackageInstallResult();
        result.path = path;
        result.success = success;
        result.errorCode = errorCode;
        result.errorText = errorText;
        retGlobalResult("PACKAGE_UNINSTALL_RESULT", result);
    }

    @Override
    public void onPMGetPackageloadComplete() {
    }

    @Override
    public void onPMBatchInstallProgress(DiagnosticPackageInstallerEventArguments arg) {
        // Preparing and progress both use BATCH_INSTALL_STATE, so JS tells them apart by the
        // payload.
        retGlobalResult("BATCH_INSTALL_STATE", arg);
    }

    @Override
    public void onPMBatchInstallCompleted(DiagnosticPackageInstallerEventArguments arg) {
    }

    @Override
    public void onPMBatchInstallPreparing(DiagnosticPackageInstallerEventArguments arg) {
        // Same event code as onPMBatchInstallProgress.
        retGlobalResult("BATCH_INSTALL_STATE", arg);
    }

    @Override
    public void onIDMMappingModelCallback(IDMMappingInfo info) {
        IDMInfo result = new IDMInfo();
        boolean isDisplayIcon = false;
        // A null info sends an IDMInfo with only isDisplayIcon false set.
        if (info != null) {
            result.sid = draroNexContext.loginManager.getSessionID();
            result.headUrl = AppSettings.getServiceBaseUrl() + "/diagviewsvc/index.html";
            result.idm = info.idm;
            result.packid = info.packid;
            // toUrl is called after sid, headUrl, idm and packid are set, since the url is built
            // from them.
            result.url = result.toUrl();
            isDisplayIcon = result.toIconIsDisplay();
        }
        result.isDisplayIcon = isDisplayIcon;
        retGlobalResult("EVENT_IBM_BIND", result);
    }

    //----------------------------------------
    @Override
    public void checkDiagnosticCompleted(StateResult<List<RemotePackageInfo>> result, boolean fromfile) {
        // Sends nothing when the JS event channel is not open.
        if (eventCallbackContext == null || eventCallbackContext.isFinished()) {
            return;
        }
        // A successful check (code 0) sends no event.
        if (result != null && result.code == 0) {
            return;
        }
        // 转换错误码
        OperatingResult operatingResult = new OperatingResult();
        // A missing result is reported as 20001, and codes 20001, 20009, 20010 and 20011 pass
        // through unchanged.
        if (result == null) {
            operatingResult.ErrorCode = 20001;
        } else if (result.code == 20001 || result.code == 20009 || result.code == 20010 ||
                result.code == 20011) {
            operatingResult.ErrorCode = result.code;
        } else if (result.code == 4) {
            // Code 4 refreshes the local package list through the login manager instead of
            // reporting an error.
            app.update.SessionManager.refreshLocalPackage(draroNexContext.loginManager);
            return;
        } else {
            if (result.code > 0) {
                // Other positive codes are shifted past 5. For example, code 7 gives 20201 + 2
                // plus the ErrorCode the new result starts with. Negative codes keep that starting
                // value.
                operatingResult.ErrorCode = 20201 + (result.code - 5) + operatingResult.ErrorCode;
            }
        }
        retGlobalResult("LOAD_DIAGNOSIS_PACKAGE_RESULT", operatingResult);
    }

    //-------------------------------------------------------
    public synchronized void notifyChannelProtocol(int channelType, boolean forceNotify) {
        boolean isConnected = BluetoothComm.isConnected();
        // The Bluetooth connection state overrides the computed type: connected gives 1, otherwise
        // 0.
        int realChannelType = isConnected ? 1 : 0;
        if (realChannelType != channelType) {
            Log.d("PluginCore", "notifyChannelProtocol: realChannelType=" + realChannelType);
            channelType = realChannelType;
        }

        // Always called, so the repeat counters advance even when forceNotify makes the result
        // irrelevant.
        boolean isNeedNotify = isNeedNotifyChannelTypeChanged(channelType);
        Log.d("PluginCore", "notifyChannelProtocol: "
                + String.valueOf(channelType)
                + ",isNeedNotify: " + isNeedNotify
                + ",forceNotify=" + forceNotify);

        if (forceNotify || isNeedNotify) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("channelType", channelType);

            String serialNo = DeviceInfo.getSerialNo(AppContext.getContext());
            map.put("serialNo", serialNo);
            // For type 0, a pending manual-disconnect serial replaces the device serial once and
            // is then cleared. For type 1, the device serial is stored in the user profile.
            if (channelType == 0) {
                if (!TextUtils.isEmpty(manualDisLastSerialNo)){
                    map.put("serialNo", manualDisLastSerialNo);
                    manualDisLastSerialNo = "";
                }
            } else {
                setProfileSerialNo(serialNo);
            }
            // The event carries channelType and serialNo.
            retGlobalResult("EVENT_CHANNEL_PROTOCOL", map);
        }
    }

    /**
     * -- 适配网络状态
     */
    public boolean offlineExpired(int newState) {
        boolean result = false;
        if (newState != 1) {
            long currentTimeMillis = System.currentTimeMillis();
            long offlineStartTime = PreferenceStore.getInstance().preferences.getLong("OfflineStartTime", 0L);
            // The first non-online report only records the start time and returns false.
            if (offlineStartTime == 0L) {
                PreferenceStore.getInstance().putLong("OfflineStartTime", currentTimeMillis);
            } else {
                // 超过30天做离线使用限制（86400000毫秒为1天）
                long duration = currentTimeMillis - offlineStartTime;
                // Integer division counts whole days, so 29.9 days gives 29 and false, while
                // 2,592,000,000 ms gives 30 and true.
                result = duration / 86400000L >= 30L;
            }
        } else {
            // Going online clears the start time only on a transition, so repeated online reports
            // skip the preference write.
            if (newState != lastNetworkState) PreferenceStore.getInstance().putLong("OfflineStartTime", 0L);

        }
        lastNetworkState = newState;
        return result;
    }


    @Override
    public void doRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Does nothing before Cordova is attached. Otherwise Cordova routes the permission result
        // back to this plugin.
        if (cordova == null) return;
        cordova.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults) {
        boolean deny = false;
        // Android reports a denied permission as -1. Any single denial is enough.
        for (int result : grantResults) {
            if (result == -1) deny = true;
        }
        if (deny) {
            // Posts message 3 to the main thread 500 ms later.
            Message msg = mainThreadHandler.obtainMessage(3);
            mainThreadHandler.sendMessageDelayed(msg, 500);
        }
    }

    @Override
    public void onLocalPackageCacheUpdated() {
        String selectedNodeSummary = draroNexContext.localPackageCache.selectedNodeSummary;
        // An empty summary is sent as an empty JSON array.
        if (TextUtils.isEmpty(selectedNodeSummary)) {
            selectedNodeSummary = "[]";
        }
        // 先以占位数字生成事件，再替换为原始JSON数据
        if (!TextUtils.isEmpty(selectedNodeSummary)) {
            retGlobalResult(getPluginResult("LOCAL_PACKAGE_LIST", "PluginCore", Integer.valueOf(1234)).replace("1234", selectedNodeSummary));
        }
        // The TPMS model info is sent, using the same placeholder substitution, only when the
        // cache builds a non-empty string.
        String tpmsJson = draroNexContext.localPackageCache.buildTpmsJson();
        if (!TextUtils.isEmpty(tpmsJson)) {
            retGlobalResult(getPluginResult("LOCAL_TP_MODEL_INFO", "PluginCore", Integer.valueOf(1234)).replace("1234", tpmsJson));
        }
        // The updater's last result is cleared after both events are sent.
        draroNexContext.packageUpdater.clearLastResult();
    }

    @Override
    public void onVINDatabaseInstalled(String databaseId, String vinData, Exception exception, int packageError) {
        // Stops the install handler and detaches it before reporting, so it sends no further
        // callbacks to this plugin.
        draroNexContext.vinDatabase.installHandler.stop();
        draroNexContext.vinDatabase.installHandler.listener = null;

        JavascriptEvent.VINDatabaseState state = new JavascriptEvent.VINDatabaseState();
        state.optCode = "INSTALL";
        state.optStat = "END";
        state.state = true;
        // A non-zero packageError turns the END state into a failure. The exception argument does
        // not affect the event.
        if (packageError != 0) {
            state.state = false;
        }
        retGlobalResult("VIN_DATABASE_STATE", state);
    }

    @Override
    public void onVINDatabaseUninstalled(String databaseId, Exception exception, int packageError) {

    }

}
