/*
 * Keeps two cloud-sourced EV configurations, a BPIC support table and per-culture category labels,
 * and caches each in memory and in a config file. While the machine is running, loginCompleted
 * queues message 0 (BPIC) only after a successful login and message 1 (categories) for any
 * non-null result. handleMessage fetches from CloudServices only when the user's culture differs
 * from the culture last fetched. isBpicSupported reads the cached table, falling back to the file,
 * and resolves the VCI model before matching a key built from the application ID and module ID.
 * Category results are merged into the file cache and pushed to registered CategoryConfigListener
 * objects.
 */
package com.draronex.appcore.ev;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.activity.b_2;

import app.update.SessionManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.CallServiceParameter;
import com.draronex.dcloud.parameter.GetEVCategoryParameter;
import com.draronex.dcloud.parameter.GetEVVciTypeParameter;
import com.draronex.dcloud.result.BPICConfig;
import com.draronex.dcloud.result.GetEVCategoryResult;
import com.draronex.dcloud.result.GetEVVciTypeResult;
import com.draronex.dcloud.result.LoginResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.ScheduleMachine;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;

import app.context.DraroNexContext;

import app.storage.ConfigPaths;
import app.archive.FileUtils;

import prefs.PreferenceStore;

import diag.log.DiagLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class EVSpecificManager extends ScheduleMachine implements SessionManager.LoginListener {

    /**
     * Registered CategoryConfigListener objects; every access in this class synchronizes on this
     * list.
     */
    public ArrayList listeners = new ArrayList();

    /**
     * Lazily fills categoryCache from ev_category.cfg. If the file is empty, missing or
     * unparsable, an empty map is used, and an unparsable file is deleted; after this call
     * categoryCache is never null.
     */
    public final void loadCategoryCache() {
        if (this.categoryCache == null) {
            String id = ConfigPaths.resolveConfigFile(AppContext.getContext(), "ev_category.cfg");
            String content = FileUtils.readAllText(id);
            if (!TextUtils.isEmpty(content)) {
                try {
                    this.categoryCache = JSON.parseObject(content, new TypeReference<Map<String, List<GetEVCategoryResult.CategoryLabels>>>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    FileUtils.deleteFile(id);
                }
            }
        }
        if (this.categoryCache == null) {
            this.categoryCache = new HashMap<>();
        }
    }

    /**
     * Category labels keyed by the culture string they were fetched for.
     */
    public Map<String, List<GetEVCategoryResult.CategoryLabels>> categoryCache;
    /**
     * Culture of the last successful category fetch; a request for an equal culture is skipped.
     */
    public String lastCategoryCulture;

    /**
     * BPIC configs keyed by getCacheKey(); null or empty means the table has not been loaded.
     */
    public HashMap bpicConfigs;
    /**
     * Culture of the last successful BPIC fetch.
     */
    public String lastBpicCulture;
    /**
     * VCI model resolved by isBpicSupported and reused on later calls.
     */
    public String vciModel;

    public final boolean isBpicSupported(String moduleID) {
        if (!DraroNexContext.instance.getUIProfile().isSuptBPICShow()) {
            return false;
        }
        // The table is rebuilt from the config file only when the in-memory table is null or
        // empty; a parse error leaves it unchanged.
        if (ArrayUtil.isNullOrEmpty(this.bpicConfigs)) {
            String content = FileUtils.readAllText(ConfigPaths.getEvBpicConfigPath(AppContext.getContext()));
            if (!TextUtils.isEmpty(content)) {
                try {
                    List<BPICConfig> configs = JSON.parseObject(content, new TypeReference<List<BPICConfig>>() {
                    });
                    if (!ArrayUtil.isNullOrEmpty(configs)) {
                        this.bpicConfigs = new HashMap();
                        for (BPICConfig config : configs) {
                            this.bpicConfigs.put(config.getCacheKey(), config);
                        }
                    }
                } catch (JSONException jsonException) {
                    DiagLog.ee("%s BPIC parse error(JSONException)...", "EVSM");
                }
            }
        }
        // A file that is missing or empty, or that holds an empty list, leaves the table null, so
        // the answer is false.
        if (this.bpicConfigs == null) {
            DiagLog.ww("%s.SuptBPIC BPIC config cache is empty...", "EVSM");
            return false;
        }
        // The VCI model is looked up in this order: the X2Version preference store; then the
        // default store when that value is empty or "V0"; then, for an authorized user only, a
        // cloud query whose first returned model is saved to the default store.
        if (TextUtils.isEmpty(this.vciModel)) {
            String VCIModel = PreferenceStore.getInstance("X2Version").getString("VciModel", "");
            if (TextUtils.isEmpty(VCIModel) || TextUtils.equals(VCIModel, "V0")) {
                VCIModel = PreferenceStore.getInstance().get("VciModel");
                if (TextUtils.isEmpty(VCIModel) && DraroNexContext.instance.isAuthorized()) {
                    String vciType = PreferenceStore.getInstance("X2Version").getString("VciType", "");
                    if (TextUtils.isEmpty(vciType)) {
                        // With no stored VCI type, the low byte of the platform's VCI type becomes
                        // a lower-case hex string, so 0x1A gives "1a".
                        int vciType1 = com.ralmezo.platform.MyExport.shareGetVciType() & 0xff;
                        vciType = Integer.toHexString(vciType1);
                    }

                    GetEVVciTypeParameter param = new GetEVVciTypeParameter();
                    param.SessionID = DraroNexContext.instance.loginManager.getSessionID();
                    param.CultureInfo = DraroNexContext.instance.getUserProfile().getCulture();
                    param.Type = b_2.m("0x", vciType);
                    StateResult callResults = CloudServices.getInstance().getAuthSvc().getEVVciType(param);
                    if ((callResults.data != null) && (!ArrayUtil.isNullOrEmpty(((GetEVVciTypeResult) callResults.data).getVciType()))) {
                        PreferenceStore.getInstance().put("VciModel", (String) ((GetEVVciTypeResult) callResults.data).getVciType().get(0));
                        VCIModel = (String) ((GetEVVciTypeResult) callResults.data).getVciType().get(0);
                    }
                }
            }
            // An empty result is stored too, and because the check above tests for empty, the next
            // call resolves it again.
            this.vciModel = VCIModel;
        }
        if (TextUtils.isEmpty(this.vciModel)) {
            DiagLog.ww("%s.SuptBPIC vci model is empty...", "EVSM");
            return false;
        }
        String InternalAppID = DraroNexContext.instance.diagnosisRunner.diagnosisState.packageInfo.getApplicationId();
        // The key is "<applicationId>_<moduleID>", so application "APP" and module "01" give
        // "APP_01"; a missing entry means the module is unsupported.
        BPICConfig cfg = (BPICConfig) this.bpicConfigs.get(String.format(Locale.ENGLISH, "%s_%s", InternalAppID, moduleID));
        return (cfg != null) && (cfg.isSuptTargetVCI(this.vciModel));
    }

    public EVSpecificManager() {
    }

    /**
     * Runs on the schedule handler. Message 0 refreshes the BPIC configs and message 1 refreshes
     * the category labels, each only when the UI profile enables that feature.
     */
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (DraroNexContext.instance.getUIProfile().isSuptBPICShow()) {
                    String culture = DraroNexContext.instance.getUserProfile().getCulture();
                    // Same culture as the last successful fetch, so there is nothing to refresh.
                    if (TextUtils.equals(this.lastBpicCulture, culture)) {
                        return;
                    }
                    // The file and the in-memory table are cleared before the request, so a failed
                    // call leaves no BPIC table until a later fetch succeeds.
                    FileUtils.deleteFile(ConfigPaths.getEvBpicConfigPath(AppContext.getContext()));

                    this.bpicConfigs = null;

                    CallServiceParameter param = new CallServiceParameter();
                    param.Content = "type=BPIC";
                    param.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
                    param.SessionID = DraroNexContext.instance.loginManager.getSessionID();
                    param.CultureInfo = culture;

                    StateResult callResults = CloudServices.getInstance().getCallSvc().getBpicConfigs(param);
                    if ((callResults != null) && (callResults.isSuccess()) && (callResults.data != null)) {
                        // The call service nests the server's own StateResult inside data, so both
                        // the outer and the inner success flags are checked.
                        StateResult results = ((StateResult) callResults.data);
                        if ((results.isSuccess()) && (results.data != null)) {
                            this.lastBpicCulture = culture;

                            List<BPICConfig> configs = (List<BPICConfig>) results.data;
                            this.bpicConfigs = new HashMap();
                            for (BPICConfig config : configs) {
                                this.bpicConfigs.put(config.getCacheKey(), config.getRightData());
                            }
                            // The full list is written so that isBpicSupported can rebuild the
                            // table from the file.
                            FileUtils.writeFile(ConfigPaths.getEvBpicConfigPath(AppContext.getContext()), JSON.toJSONString(configs), false);
                        }
                    }
                }
                break;
            case 1:
                if (DraroNexContext.instance.getUIProfile().isSuptCategoryShow()) {
                    // Category labels are requested only for an authorized user.
                    if (!DraroNexContext.instance.isAuthorized()) {
                        return;
                    }
                    String categoryParam = DraroNexContext.instance.getUserProfile().getCulture();
                    if (TextUtils.equals(this.lastCategoryCulture, categoryParam)) {
                        return;
                    }
                    DiagLog.d("%s get category config start...%s", "EVSM", this.lastCategoryCulture);
                    GetEVCategoryParameter param = new GetEVCategoryParameter();
                    param.ProductSN = DeviceInfo.getSerialNo(DraroNexContext.instance.context);
                    param.LanguageCode = CommonUtils.reverseAppCulture(categoryParam);
                    param.Timestamp = System.currentTimeMillis();

                    StateResult callResult = CloudServices.getInstance().getUpgradeSvc().getEVCategory(param);
                    if ((callResult != null) && (callResult.isSuccess()) && (callResult.data != null) && (((GetEVCategoryResult) callResult.data).categoryLabels != null)) {
                        // The file cache is loaded first, so the new culture is merged with
                        // cultures saved earlier instead of replacing them.
                        loadCategoryCache();

                        this.categoryCache.put(categoryParam, ((GetEVCategoryResult) callResult.data).categoryLabels);
                        FileUtils.writeFile(ConfigPaths.resolveConfigFile(AppContext.getContext(), "ev_category.cfg"), JSON.toJSONString(this.categoryCache), false);
                        // Listeners are told before lastCategoryCulture is updated; a failed
                        // request leaves the culture unchanged, so the next message 1 tries again.
                        notifyCategoryLoaded(((GetEVCategoryResult) callResult.data).categoryLabels);
                        this.lastCategoryCulture = categoryParam;
                    }
                    DiagLog.d("%s get category config completed...%s", "EVSM", this.lastCategoryCulture);
                }
                break;
        }
    }

    /**
     * A category refresh is queued even after a failed login, but handleMessage skips it unless
     * the user is authorized.
     */
    @Override
    public final void loginCompleted(OperatingResult<LoginResult> loginResult) {

        if (loginResult == null) {
            return;
        }
        if (!super.isRunning()) {
            return;
        }
        if ((loginResult.isSuccess()) && (loginResult.Result != null)) {
            Handler handler = super.getScheduleHandlerIfAvailable();
            handler.sendMessage(handler.obtainMessage(0));
        }

        Handler handler = super.getScheduleHandlerIfAvailable();
        handler.sendMessage(handler.obtainMessage(1));
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public final void addCategoryListener(CategoryConfigListener listener) {

        synchronized (listeners) {
            if (listener == null) {
                return;
            }
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }
    }

    public final void removeCategoryListener(CategoryConfigListener listner) {

        synchronized (listeners) {
            if (listner == null) {
                return;
            }
            if (listeners.contains(listner)) {
                listeners.remove(listner);
            }
        }
    }

    /**
     * Listeners are called on a copy taken under the lock, so they may add or remove listeners
     * during the callback. An exception from one listener is swallowed and does not stop the
     * others.
     */
    public final void notifyCategoryLoaded(List<GetEVCategoryResult.CategoryLabels> configs) {
        ArrayList<CategoryConfigListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<CategoryConfigListener>(listeners);
        }
        for (CategoryConfigListener l : snapshot) {
            try {
                l.onEvCategoryConfigLoadCompleted(configs);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Called from handleMessage with the label list fetched for the current culture.
     */
    public interface CategoryConfigListener {
        void onEvCategoryConfigLoadCompleted(List<GetEVCategoryResult.CategoryLabels> list);
    }
}
