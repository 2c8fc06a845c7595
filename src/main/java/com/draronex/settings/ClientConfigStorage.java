/*
 * Keeps a local copy of the server's client configuration and answers lookups from it.
 * syncClientConfig fetches the config through the cloud auth service and caches its JSON in
 * FileCache. It stops early when the MD5 of that JSON equals the stored "CCVersion". Otherwise it
 * rewrites the culture id to code store, updates the model profile's cultures, and rewrites the
 * encoded client.cfg package operations file and the function config file. The new version is
 * stored only when both files were written, so a partial sync is repeated on the next call.
 * localPkgConfigs is the in-memory copy of client.cfg and is guarded by the class lock.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.result.ClientConfig;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.FileCache;
import com.draronex.settings.model.ModelProfile;
import com.draronex.settings.model.X2.AppCulture;
import app.archive.FileUtils;
import app.storage.ConfigPaths;
import app.context.ItemFilter;
import widget.StringCodec;
import diag.log.DiagLog;
import prefs.PreferenceStore;
import handler.ConfigSyncHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class ClientConfigStorage {
    /**
     * Culture to (package id to operation type); null when not yet loaded or when no config
     * exists; read and written under the ClientConfigStorage class lock.
     */
    public static Map<String, Map<String, String>> localPkgConfigs;
    /**
     * Created eagerly when the class loads.
     */
    public static final ClientConfigStorage instance = new ClientConfigStorage();

    public static ClientConfigStorage getInstance() {
        return instance;
    }

    /**
     * The server's language code for an app culture, as the last client config sync stored it.
     */
    public String getLanguageCode(String culture, String defaultCode) {
        if (TextUtils.isEmpty(culture)) {
            return defaultCode;
        }
        // Looks up the culture id in the "CCCulture" store that syncClientConfig fills with id to
        // code pairs.
        return getCultureStore().getString(culture, defaultCode);
    }

    public static PreferenceStore getCultureStore() {
        return PreferenceStore.getInstance("CCCulture");
    }

    /**
     * Returns null when no config JSON is cached, and an empty array when the cached config lists
     * no cultures; entries with an empty id are skipped, and name takes the server code.
     */
    public static AppCulture[] getCachedCultures() {
        AppCulture[] suptCultures = null;
        String configJson = FileCache.get(AppContext.getContext()).getAsString("ConfigContentCache");
        if (!TextUtils.isEmpty(configJson)) {
            ArrayList<AppCulture> cultureList = new ArrayList<>();
            ClientConfig clientConfig = JSON.parseObject(configJson, ClientConfig.class);
            if (clientConfig != null && clientConfig.suptCultures != null) {
                for (ClientConfig.SuptCulture suptCulture : clientConfig.suptCultures) {
                    AppCulture culture = new AppCulture();
                    if (!TextUtils.isEmpty(suptCulture.id)) {
                        culture.id = suptCulture.id;
                        culture.name = suptCulture.code;
                        cultureList.add(culture);
                    }
                }
            }
            suptCultures = cultureList.toArray(new AppCulture[0]);
        }
        return suptCultures;
    }

    /**
     * TextUtils.equals also accepts null, which simply yields false here, as in the two checks
     * below.
     */
    public static boolean isExpireOper(String operType) {
        return TextUtils.equals(operType, "expire");
    }

    public static boolean isDeleteOper(String operType) {
        return TextUtils.equals(operType, "delete");
    }

    public static boolean isHideOper(String operType) {
        return TextUtils.equals(operType,  "hide");
    }

    /**
     * Loads client.cfg only while the cache is null; when the file is empty the cache stays null
     * and the next call reads the file again.
     */
    public static synchronized Map<String, String> getLocalPkgConfig(String name) {
        try {
            if (localPkgConfigs == null) {
                String pkgConfigFile = ConfigPaths.resolveConfigFile(AppContext.getContext(), "client.cfg");
                String content = FileUtils.readAllText(pkgConfigFile);
                if (!TextUtils.isEmpty(content)) {
                    // The file holds StringCodec-encoded text, so it is decoded before parsing,
                    // mirroring the encode in syncClientConfig.
                    localPkgConfigs = JSON.parseObject(StringCodec.decode(content), new TypeReference<Map<String, Map<String, String>>>() {
                    });
                }
                DiagLog.verbose("Local client config load completed.");
            }
            if (ClientConfigStorage.localPkgConfigs != null && !TextUtils.isEmpty(name)) {
                Map<String, String> cultures = ClientConfigStorage.localPkgConfigs.get(name);
                if (ArrayUtil.isNullOrEmpty(cultures)) {
                    DiagLog.verbose("Local client config for " + name + " is null.");
                } else {
                    DiagLog.verbose("Local client config for " + name + " size " + cultures.size());
                }
                // Can be null when the culture has no entry; an empty name, a missing config or an
                // exception also give null.
                return cultures;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false only when the network is not ready or the fetch fails; local write failures
     * still return true.
     */
    public static boolean syncClientConfig(SessionState sessionState, ConfigSyncHandler callback) {
        ClientConfig.SuptCulture[] culs;
        if (sessionState == null || !sessionState.isNetworkReady()) {
            return false;
        }
        long startTime3 = System.currentTimeMillis();
        StateResult beforeResult = CloudServices.getInstance().getAuthSvc().getClientConfig();
        DiagLog.verbose("Sync client config cost %dms", (System.currentTimeMillis() - startTime3));
        // A call that succeeded but carries no data counts as a failure.
        if (beforeResult == null || !beforeResult.isSuccess() || beforeResult.data == null) {
            DiagLog.error("Sync client config error, " + (beforeResult == null ? "N/A" : Integer.valueOf(beforeResult.code)));
            return false;
        }
        DiagLog.verbose("Sync client config successful.");
        ClientConfig beforeConfig = (ClientConfig) beforeResult.data;
        if (beforeConfig == null) {
            return true;
        }
        String beforeConfigJson = JSON.toJSONString(beforeConfig);
        // The cache is refreshed even when the version check below ends the sync.
        FileCache.get(AppContext.getContext()).putAsString("ConfigContentCache", beforeConfigJson);
        // The version is the MD5 of the re-serialised JSON, so an unchanged config gives the same
        // hash and returns at the next check.
        String beforeConfigVersion = FileUtils.getMD5FromString(beforeConfigJson);
        String currConfigVer = PreferenceStore.getInstance().getString("CCVersion", "");
        if (TextUtils.equals(beforeConfigVersion, currConfigVer)) {
            return true;
        }
        // Clearing first removes cultures the server dropped; this happens even when the new list
        // is empty.
        getCultureStore().preferences.edit().clear().apply();
        if (ArrayUtil.isNullOrEmpty(beforeConfig.suptCultures)) {
            DiagLog.verbose("Client config empty, clear local culture config.");
        } else {
            for (ClientConfig.SuptCulture suptCulture : beforeConfig.suptCultures) {
                getCultureStore().putString(suptCulture.id, suptCulture.code);
            }
            DiagLog.verbose("Client config success, update local culture config.");
        }
        if (ArrayUtil.isNullOrEmpty(beforeConfig.suptCultures)) {
            DiagLog.verbose("Client config empty, do not sync model profile cultures.");
        } else {
            ApplicationProfile appInfo = AdasProfileStore.loadProfile(AppContext.getContext(), false);
            ModelProfile modelInfo = appInfo == null ? null : appInfo.getModelProfile();
            if (modelInfo != null) {
                culs = beforeConfig.suptCultures;
                AppCulture[] newCulture = new AppCulture[0];
                AppCulture[] oldCulture = null;
                ArrayList<AppCulture> appCultureList = new ArrayList<>();
                if (!ArrayUtil.isNullOrEmpty(culs)) {
                    for (int i = 0; i < culs.length; i++) {
                        // Entries with an empty id are left out, so newCulture can be shorter than
                        // culs.
                        if (!TextUtils.isEmpty(culs[i].id)) {
                            appCultureList.add(AppCulture.create(culs[i].id));
                        }
                    }
                    newCulture = (AppCulture[]) appCultureList.toArray(new AppCulture[appCultureList.size()]);
                }
                if (!ArrayUtil.isNullOrEmpty(modelInfo.getSuptCultures())) {
                    oldCulture= modelInfo.getSuptCultures();
                    // Order is ignored: lengths must match and each old culture must have at least
                    // one match in newCulture under ItemFilter(oc, 4). For example, old [a, b]
                    // against new [b, a] leaves the profile unchanged.
                    boolean isEquals = true;
                    if (oldCulture.length != newCulture.length) {
                        isEquals = false;
                    } else {
                        int n = oldCulture.length;
                        int m = 0;
                        while (true) {
                            if (m >= n) {
                                break;
                            }
                            AppCulture oc = oldCulture[m];
                            if (Arrays.stream(newCulture).filter(new ItemFilter(oc, 4)).count() <= 0) {
                                isEquals = false;
                                break;
                            }
                            m++;
                        }
                    }
                    if (!isEquals) {
                        modelInfo.setSuptCultures(newCulture);
                        AdasProfileStore.saveProfile(appInfo);
                        DiagLog.verbose("Client config success, sync model profile cultures completed...%d=>%d", oldCulture.length, newCulture.length);
                    }
                } else {
                    // With no cultures stored yet, the new list is always written and saved.
                    modelInfo.setSuptCultures(newCulture);
                    AdasProfileStore.saveProfile(appInfo);
                    DiagLog.verbose("Client config success, sync model profile cultures completed...%d=>%d", modelInfo.getSuptCultures().length, newCulture.length);
                }
            }
        }
        String pkgConfigFile = ConfigPaths.resolveConfigFile(AppContext.getContext(), "client.cfg");
        boolean updatePkgConfigSuccess = true;
        // An empty package list clears memory and file under the lock and notifies the callback;
        // updatePkgConfigSuccess stays true, so the function config is still saved.
        if (ArrayUtil.isNullOrEmpty(beforeConfig.diagPkgConfigs)) {
            synchronized (ClientConfigStorage.class) {
                localPkgConfigs = null;
                FileUtils.deleteFile(pkgConfigFile);
            }
            if (callback != null) {
                ((ConfigSyncHandler) callback).onPkgConfigChanged();
            }
            DiagLog.verbose("Client config empty, clear local pkg config.");
        } else {
            try {
                HashMap<String, Map<String, String>> pkgConfigs = new HashMap();
                ClientConfig.DiagPkgConfig[] pkgConfigArr = beforeConfig.diagPkgConfigs;
                for (ClientConfig.DiagPkgConfig diagPkgConfig : pkgConfigArr) {
                    // Skips null configs, configs with an empty culture and configs without
                    // operations. Inside one config, a later operation for the same pkgId
                    // overwrites an earlier one.
                    if (diagPkgConfig != null && !TextUtils.isEmpty(diagPkgConfig.supportCulture) && !ArrayUtil.isNullOrEmpty(diagPkgConfig.diagPkgOpers)) {
                        HashMap<String, String> pkgConfig = new HashMap<>();
                        for (ClientConfig.DiagPkgConfig.DiagPkgOper diagPkgOper : diagPkgConfig.diagPkgOpers) {
                            if (diagPkgOper != null && !TextUtils.isEmpty(diagPkgOper.pkgId) && !TextUtils.isEmpty(diagPkgOper.operType)) {
                                pkgConfig.put(diagPkgOper.pkgId, diagPkgOper.operType);
                            }
                        }
                        if (pkgConfig.size() != 0) {
                            // The key is the culture as normalised by CommonUtils.fixCulture; when
                            // two configs normalise to the same key, the later one wins.
                            pkgConfigs.put(CommonUtils.fixCulture(diagPkgConfig.supportCulture), pkgConfig);
                        }
                    }
                }
                if (pkgConfigs.size() > 0) {
                    String configJson = JSON.toJSONString(pkgConfigs);
                    // On a failed write the in-memory map is left as it was and no callback fires.
                    if (TextUtils.isEmpty(configJson) || !FileUtils.writeFile(pkgConfigFile, StringCodec.encode(configJson), false, "UTF-8")) {
                        updatePkgConfigSuccess = false;
                    } else {
                        DiagLog.verbose("Client config success, update local pkg config.");
                        updatePkgConfigSuccess = true;
                        // Memory is swapped only after the file write succeeded, so memory and
                        // disk hold the same map.
                        synchronized (ClientConfigStorage.class) {
                            localPkgConfigs = pkgConfigs;
                        }
                        if (callback != null) {
                            ((ConfigSyncHandler) callback).onPkgConfigChanged();
                        }
                    }
                } else {
                    // Every entry was filtered out, so the local copy is cleared but the flag is
                    // false; the version is not saved and the next sync runs again.
                    updatePkgConfigSuccess = false;
                    synchronized (ClientConfigStorage.class) {
                        localPkgConfigs = null;
                        FileUtils.deleteFile(pkgConfigFile);
                    }
                    if (callback != null) {
                        ((ConfigSyncHandler) callback).onPkgConfigChanged();
                    }
                    DiagLog.verbose("Client config invalid, clear local pkg config.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                updatePkgConfigSuccess = false;
            }
        }
        // The function config is written only when the package step succeeded.
        if (updatePkgConfigSuccess) {
            boolean saveFuncConfigSuccess = false;
            // Same lock as FuncConfigStorage's static synchronized methods.
            synchronized (FuncConfigStorage.class) {
                try {
                    String funcConfigFile = ConfigPaths.getFuncConfigPath(AppContext.getContext());
                    String funcConfig = StringCodec.encode(JSON.toJSONString(beforeConfig.diagFunctions));
                    if (!TextUtils.isEmpty(funcConfig)
                            && (FileUtils.writeFile(funcConfigFile, funcConfig, false, "UTF-8") && FuncConfigStorage.syncModelProfileFunctions())) {
                        FuncConfigStorage.supportedFunctions = beforeConfig.diagFunctions;
                        saveFuncConfigSuccess = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (saveFuncConfigSuccess) {
                DiagLog.vv("saveClientConfig finish.");
                // Recording the version last means any earlier failure keeps the old version and
                // forces a full sync next time.
                PreferenceStore.getInstance().putString("CCVersion", beforeConfigVersion);
            }
        }
        return true;
    }
}
