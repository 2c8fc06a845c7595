/*
 * Serves diagnostic package upgrade actions from the Cordova bridge. These actions list packages
 * that need updating, look up update info for one package, download and install one or all
 * packages, cancel a download, toggle network speed monitoring, and mark entry to and exit from
 * the upgrade list view. Most public actions only submit a task to a thread pool with an integer
 * action code, and the work itself sits in private run* methods that the static call* wrappers
 * expose. State is shared through BaseApplicationPlugin.draroNexContext, chiefly its
 * downloadManager (packageStates, localCache, downloadMode and several flags) and its settings
 * timer. A successful update-info lookup for an id must come before installing that id from
 * localCache, and results return either through the CallbackContext or as named global events.
 */
package com.peldatix.executor;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.appcore.localpack.RemotePackageState;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.GetSelectedPackageVersionUpdateInfoResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.NetworkUtils;
import com.draronex.diagnostic.framework.SimplePackageInfo;
import com.draronex.diagnostic.framework.StorePackageInfo;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.fwcom.net.INetworkSpeedListener;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.settings.NetworkStateManager;
import com.draronex.settings.NetworkSpeedTask;

import app.dispatch.DispatchTask;
import diag.log.DiagLog;
import app.context.DpuManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own, so every action reads and writes the shared objects on
 * BaseApplicationPlugin.draroNexContext rather than instance state.
 */
public class Upgrade4DiagnosisExecutor extends ActionExecutor {

    public Upgrade4DiagnosisExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    /**
     * The static wrappers forward their arguments unchanged to the matching private run* method on
     * the given executor, so code holding only an executor reference can start that work.
     */
    public static void callFlowMonitoring(Upgrade4DiagnosisExecutor executor, JSONArray array) {
        executor.runFlowMonitoring(array);
    }

    public static void callDownloadCancel(Upgrade4DiagnosisExecutor executor, JSONArray array, CallbackContext context) {
        executor.runDownloadCancel(array, context);
    }

    public static void callGetSelectedPackageVersionUpdateInfo(Upgrade4DiagnosisExecutor executor, JSONArray array, CallbackContext context) {
        executor.runGetSelectedPackageVersionUpdateInfo(array, context);
    }

    public static void callDownloadAndInstallPackage(Upgrade4DiagnosisExecutor executor, JSONArray array, CallbackContext context) {
        executor.runDownloadAndInstallPackage(array, context);
    }

    public static void callDownloadAndInstallAllPackages(Upgrade4DiagnosisExecutor executor, CallbackContext context) {
        executor.runDownloadAndInstallAllPackages(context);
    }

    public static void callCheckDiagnosticPackage(Upgrade4DiagnosisExecutor executor) {
        executor.runCheckDiagnosticPackage();
    }

    /**
     * Reads an optional JSON object at index 0 and its packageId string; a missing or malformed
     * argument leaves packageId empty, which with the network up gives no store candidate and ends
     * in the else branch with code 1.
     */
    private void runGetSelectedPackageVersionUpdateInfo(  final JSONArray param, final CallbackContext callbackContext  ) {
        JSONObject obj = null;
        String packageId = "";
        try {
            if (param != null && !param.isNull(0) && param.length() > 0) {
                obj = param.getJSONObject(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (obj != null && !TextUtils.isEmpty("packageId") && !obj.isNull("packageId")) {
                packageId = obj.getString("packageId");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        StateResult<GetSelectedPackageVersionUpdateInfoResult> result;
        // Without a network connection no lookup is tried and the reply carries code 20001, the
        // same code runCheckDiagnosticPackage pairs with ERR_CLOUD_CONNECTION_LOST.
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            DpuManager dm = BaseApplicationPlugin.draroNexContext.downloadManager;

            String culture = dm.env.getUserProfile().getCulture();
            DiagnosticPackageManager localPackageManager = dm.env.packageManager;
            StorePackageInfo candidate = null;
            // The store lookup needs both the id and the user's culture; if either is empty,
            // candidate stays null.
            if (!TextUtils.isEmpty(packageId) && !TextUtils.isEmpty(culture)) {
                candidate = localPackageManager.serviceClient.getStorePackageByCulture(culture, packageId);
            }
            result = new StateResult<GetSelectedPackageVersionUpdateInfoResult>();
            // Only a candidate with a non-empty lastversion asks for update info on that version;
            // otherwise the request uses candidate.version when a candidate exists, and code is
            // set to 1 whatever getUpdateInfo returned.
            if (candidate != null && !TextUtils.isEmpty(candidate.lastversion)) {
                result = dm.getUpdateInfo(culture, packageId, candidate.lastversion);
                // The body runs at most once because of the break: on success it builds a
                // RemotePackageState from PSUpdateSoftWithSecurity, passing the packageStates size
                // (0 when that map is null) and operationId, and creates localCache on first use.
                while (result.isSuccess() == true) {
                    int packageSize = dm.packageStates != null ? dm.packageStates.size() : 0;
                    RemotePackageState pkgState = RemotePackageState.createAndInitFromRemotePackage(packageSize, result.data.PSUpdateSoftWithSecurity, dm.operationId);
                    if (dm.localCache == null) {
                        dm.localCache = new HashMap<>();
                    }
                    // This entry is what runDownloadAndInstallPackage reads when called with a
                    // non-empty second argument; a later successful lookup for the same id
                    // replaces it.
                    dm.localCache.put(packageId, pkgState);
                    break;
                }
            } else {
                if (candidate != null) {
                    result = dm.getUpdateInfo(culture, packageId, candidate.version);
                }
                result.code = 1;
            }
        } else {
            result = new StateResult<GetSelectedPackageVersionUpdateInfoResult>();
            result.code = 20001;
        }

        // The StateResult is converted to an OperatingResult and serialized with fastjson before
        // it is sent through retResultNew.
        String ret = JSON.toJSONString(result.toOperatingResult());
        retResultNew(callbackContext, ret, false);
    }

    public void GetSelectedPackageVersionUpdateInfo(final CallbackContext callbackContext, final JSONArray jsonArray) {
        // Action code 2 on an Upgrade4DiagnosisTask; the lookup runs off the caller's thread.
        submitInThreadPool(new Upgrade4DiagnosisTask(Upgrade4DiagnosisExecutor.this,   jsonArray, callbackContext,2));
    }


    /* ----- checkDiagnosticPackage ----- */
    /**
     * 获取诊断软件下载列表
     */
    private void runCheckDiagnosticPackage() {
        // Without authorization nothing is loaded, and the outcome arrives as the
        // LOAD_DIAGNOSIS_PACKAGE_RESULT global event rather than through a callback.
        if (!BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            OperatingResult returned = new OperatingResult();
            returned.ErrorCode = 20001;
            returned.Message = "ERR_CLOUD_CONNECTION_LOST";
            retGlobalResult("LOAD_DIAGNOSIS_PACKAGE_RESULT", returned);
            return;
        }

        String clientSN = DeviceInfo.getSerialNo(AppContext.getContext());
        DpuManager dm = BaseApplicationPlugin.draroNexContext.downloadManager;
        String preCulture = dm.env.getUserProfile().getPreCulture();
        // Cached states are reused when the previous culture is non-empty and equals the current
        // one, dispatchActive is set and downloadManager.active is false; an empty serial number
        // also forces this branch, and every other case goes to the remote branch.
        boolean alreadyRan = !TextUtils.isEmpty(preCulture) && TextUtils.equals(preCulture, dm.env.getUserProfile().getCulture())
                && dm.dispatchActive.get();
        if ((alreadyRan && !BaseApplicationPlugin.draroNexContext.downloadManager.active) || TextUtils.isEmpty(clientSN)) {
            DiagLog.infoAlways("Package cache is ready, use local cache.");
            DpuManager manager = BaseApplicationPlugin.draroNexContext.downloadManager;
            ArrayList<RemotePackageState> packages = new ArrayList<>();
            // Each cached state is sorted: one with error 0 and state 3 is listed only when
            // compareStandardVersions(remote, local) returns true, and is then reset to state 0;
            // every other state is listed.
            if (!ArrayUtil.isNullOrEmpty(manager.packageStates)) {
                for (RemotePackageState state : manager.packageStates.values()) {
                    if (state.getErrorCode() == 0 && state.getState() == 3) {
                        // An installed package is listed again only when the server offers a newer version
                        if (state.getErrorCode() == 0 && state.getState() == 3) {
                            String culture = manager.env.getUserProfile().getCulture();
                            // A package that findPackage does not return for the current culture
                            // is left out of the list.
                            SimplePackageInfo info = manager.env.packageManager.findPackage(state.getRemotePackage().CodeNo, culture);
                            if (info != null) {
                                String localVersion = info.getVersionName();
                                String remoteVersion = state.getRemotePackage().Version;
                                // A leading "V" is stripped from both versions before comparing,
                                // so "V2.10" and "V2.08" are compared as "2.10" and "2.08".
                                if (localVersion.startsWith("V")) {
                                    localVersion = localVersion.substring(1);
                                }
                                if (remoteVersion.startsWith("V")) {
                                    remoteVersion = remoteVersion.substring(1);
                                }
                                if (AppUtils.compareStandardVersions(remoteVersion, localVersion)) {
                                    state.setErrorCode(0);
                                    state.setState((byte) 0);
                                    packages.add(state);
                                }
                            }
                        }
                    } else {
                        // Error 30002 is cleared and state-0 entries get progress 0.0 before the
                        // state is listed.
                        if (state.getErrorCode() == 30002) {
                            state.setErrorCode(0);
                        }
                        if (state.getState() == 0) {
                            state.setProgress(0.0);
                        }
                        packages.add(state);
                    }
                    // When processing is false, a state still at 4 is reset to 0; the list holds
                    // the same objects, so an entry already added above carries this reset too.
                    if (!manager.processing.get() && state.getState() == 4) {
                        state.setState((byte) 0);
                    }
                }
            } else {
                Log.d("DPUManager", "getRemotePackageStates is null");
            }
            // Published as UPGRADE_LIST_PREPARED; a null or empty packageStates yields an empty
            // list.
            retGlobalResult("UPGRADE_LIST_PREPARED", packages);
        } else {
            DiagLog.infoAlways("Package cache is not ready, pull from remote server.");
            // The remote branch sends no event itself: without a successful previous updater
            // result it calls requestUpdate(TRUE), otherwise it sets dispatchActive and clears
            // active, so a later call with matching non-empty cultures takes the cached branch if
            // nothing changes them first.
            if (BaseApplicationPlugin.draroNexContext.packageUpdater.lastResult == null || !BaseApplicationPlugin.draroNexContext.packageUpdater.lastResult.isSuccess()) {
                BaseApplicationPlugin.draroNexContext.packageUpdater.requestUpdate(Boolean.TRUE);
            } else {
                BaseApplicationPlugin.draroNexContext.downloadManager.dispatchActive.set(Boolean.TRUE);
                BaseApplicationPlugin.draroNexContext.downloadManager.active = false;
            }
        }
    }

    public void checkDiagnosticPackage(CallbackContext callbackContext, JSONArray args) {
        // Action code 9; results come back as global events, not through callbackContext.
        submitInThreadPool(callbackContext, new ActionCallTask(Upgrade4DiagnosisExecutor.this,   9));
    }
    /* ----------------------------- */

    /* ----- downloadAndInstallAllPackages ----- */
    /**
     * 下载和安装全部诊断软件
     *
     * @param callbackContext 回调
     */
    private void runDownloadAndInstallAllPackages(CallbackContext callbackContext) {
        DpuManager dm = BaseApplicationPlugin.draroNexContext.downloadManager;
        // downloadMode is set to 2 before any package is processed, even when there is nothing to
        // process.
        dm.downloadMode = 2;
        boolean started = false;
        Map<String, RemotePackageState> packages = dm.packageStates;
        // Each state in packageStates goes to processPackage with CommonUtils.sleep(2L) between
        // them; the callback gets true only when the map had entries.
        if (packages != null && packages.size() != 0) {
            started = true;
            for (RemotePackageState remotePackageState : dm.packageStates.values()) {
                dm.processPackage(remotePackageState);
                CommonUtils.sleep(2L);
            }
        }
        retResult(callbackContext, started);
    }

    public void downloadAndInstallAllPackages( CallbackContext callbackContext, JSONArray jsonArray ) {
        // Action code 16 on a DispatchTask.
        submitInThreadPool(new DispatchTask(Upgrade4DiagnosisExecutor.this, callbackContext, 16));
    }
    /* ----------------------------- */

    /* ----- downloadAndInstallPackage ----- */
    /**
     * 按 ID 下载和安装指定的诊断软件
     * @param param 诊断软件 ID
     * @param callbackContext 回调
     */
    private void runDownloadAndInstallPackage(JSONArray param, CallbackContext callbackContext) {
        // Index 0 is the package id and index 1 an optional string; a missing or unreadable value
        // leaves an empty string.
        String packageId = "";
        try {
            if (param != null && !param.isNull(0) && param.length() > 0) {
                packageId = param.getString(0);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String updateCache = "";
        try {
            if (param != null && !param.isNull(1) && 1 < param.length()) {
                updateCache = param.getString(1);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        DpuManager dm = BaseApplicationPlugin.draroNexContext.downloadManager;
        dm.downloadMode = 3;
        // An empty second argument downloads by id directly, while a non-empty value of any
        // content switches to the state cached by runGetSelectedPackageVersionUpdateInfo.
        if (TextUtils.isEmpty(updateCache)) {
            dm.downloadAndInstall(packageId);
        } else {
            // localCache is created by a successful update-info lookup; a missing cache or an
            // id missing from it does nothing, yet the callback still reports true.
            if (dm.localCache != null && dm.localCache.containsKey(packageId)) {
                RemotePackageState pkgState = (RemotePackageState) dm.localCache.get(packageId);
                // The cached state is put into packageStates before processing, so later listings
                // from runCheckDiagnosticPackage include it.
                dm.packageStates.put(packageId, pkgState);
                dm.processPackage(pkgState);
            }
        }
        retResult(callbackContext, true);
    }

    public void downloadAndInstallPackage(final CallbackContext callbackContext, final JSONArray jsonArray) {
        // Action code 1 on an Upgrade4DiagnosisTask.
        submitInThreadPool(new Upgrade4DiagnosisTask(Upgrade4DiagnosisExecutor.this,   jsonArray, callbackContext,1));
    }
    /* ----------------------------- */

    public void downloadCancel(final CallbackContext callbackContext, final JSONArray jsonArray) {
        // Action code 0 on an Upgrade4DiagnosisTask.
        submitInThreadPool(new Upgrade4DiagnosisTask(Upgrade4DiagnosisExecutor.this,   jsonArray, callbackContext,0));
    }

    private void runDownloadCancel(JSONArray param, CallbackContext callbackContext) {
        String packageId = "";
        try {
            if (param != null && !param.isNull(0) && param.length() > 0) {
                packageId = param.getString(0);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Cancels by id, empty if the argument is missing, with true as the second argument; the
        // boolean outcome is returned as the string "true" or "false".
        boolean result = BaseApplicationPlugin.draroNexContext.downloadManager.cancelDownload(packageId, true);
        retResult(callbackContext, String.valueOf(result));
    }

    /**
     * 流量监控状态
     * @param callbackContext 回调
     * @param jsonArray 参数
     */
    public void flowMonitoring(CallbackContext callbackContext, JSONArray jsonArray) {
        // Action code 17; runFlowMonitoring reports through EVENT_FLOW_MONITORING events rather
        // than the callback.
        submitInThreadPool(callbackContext, new DispatchTask(Upgrade4DiagnosisExecutor.this,   jsonArray, 17));
    }

    /**
     * 流量监控状态
     * @param jsonArray 参数
     */
    private void runFlowMonitoring(JSONArray jsonArray) {
        // An empty argument array does nothing; both flags default to false when absent or null,
        // so an object without isStartMonitoring stops monitoring.
        if(jsonArray.length() > 0){
            try {
                // 获取参数
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                boolean isAutoTransfUnit2;
                // 是否需要自动转换单位
                if(!jsonObject.isNull("isAutoTransfUnit") && jsonObject.getBoolean("isAutoTransfUnit")){
                    isAutoTransfUnit2 = true;
                } else {
                    isAutoTransfUnit2 = false;
                }

                // 是否开始监测
                boolean isStartMonitoring2;
                if (!jsonObject.isNull("isStartMonitoring")
                        && jsonObject.getBoolean("isStartMonitoring")) {
                    isStartMonitoring2 = true;
                } else {
                    isStartMonitoring2 = false;
                }

                // 开启定时器
                if (isStartMonitoring2) {
                    NetworkStateManager mgr = BaseApplicationPlugin.draroNexContext.settings;
                    INetworkSpeedListener listener = new INetworkSpeedListener() {
                        @Override
                        public void onNetworkSpeedChanged(String data) {
                            retGlobalResult("EVENT_FLOW_MONITORING", data);
                        }
                    };
                    // Only one timer runs at a time: a start while mgr.timer exists is ignored and
                    // keeps the first listener and unit setting. The task first runs after 100 ms
                    // and then every 2000 ms, each reading posted as EVENT_FLOW_MONITORING.
                    if (mgr.timer == null) {
                        mgr.timer = new Timer();
                        mgr.timer.schedule(new NetworkSpeedTask(mgr, isAutoTransfUnit2, listener), 100L, 2000L);
                    }
                } else {
                    // 关闭定时器
                    NetworkStateManager mgr = BaseApplicationPlugin.draroNexContext.settings;
                    // Stopping cancels and drops the timer, then resets lastUpdateTime and
                    // cachedName even when no timer was running.
                    Timer timer = mgr.timer;
                    if (timer != null) {
                        timer.purge();
                        mgr.timer.cancel();
                        mgr.timer = null;
                    }
                    mgr.lastUpdateTime = 0L;
                    mgr.cachedName = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 应用场景：升级列表界面
     */
    public void enterUpgradeListView(CallbackContext callbackContext, JSONArray args) {
        // Runs on the calling thread, unlike the pooled actions: batchNotify is turned on, the
        // callback gets an empty string, and message 5 goes to the activity's main thread handler
        // when both exist.
        DpuManager dm = BaseApplicationPlugin.draroNexContext.downloadManager;
        if (!dm.batchNotify.get()) {
            dm.batchNotify.set(true);
        }
        retResult(callbackContext, "");
        if(getActivity() != null && getActivity().getMainThreadHandler() != null){
            getActivity().getMainThreadHandler().sendEmptyMessage(5);
        }
    }

    /**
     * 应用场景：升级列表界面
     */
    public void exitUpgradeListView(CallbackContext callbackContext, JSONArray args) {
        // processedCount is reset to 0 and batchNotify turned off before answering, then message 6
        // is sent the same way as in enterUpgradeListView.
        BaseApplicationPlugin.draroNexContext.downloadManager.processedCount.set(0);
        DpuManager dm = BaseApplicationPlugin.draroNexContext.downloadManager;
        if (dm.batchNotify.get()) {
            dm.batchNotify.set(false);
        }
        retResult(callbackContext, "");
        if(getActivity() != null && getActivity().getMainThreadHandler() != null){
            getActivity().getMainThreadHandler().sendEmptyMessage(6);
        }
    }

}
