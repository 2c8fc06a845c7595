package app.profile;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.backup.diagnosis.event.DiagEventDatabase;
import com.draronex.dcloud.result.ComponentConfigResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.SuitableHostResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.FormatUtils;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.ComponentNameMapper;
import com.draronex.settings.SessionState;

import java.util.Map;

import app.archive.FileUtils;
import prefs.PreferenceStore;
import app.storage.ConfigPaths;
import diag.log.DiagLog;
import widget.StringCodec;

/**
 * A type of 0 syncs client config, event rows and component names; any other value resolves the
 * suitable host. Both paths end with onComplete when a callback is set.
 */
public final class ConfigSyncTask implements Runnable {
    public ProgressListener callback;
    public SessionState settings;
    public final int type;

    public ConfigSyncTask(SessionState settings, ProgressListener callback, int type) {
        this.type = type;
        this.settings = settings;
        this.callback = callback;
    }

    /**
     * Requires non-null settings. Every path, including offline and two failures, calls onComplete
     * once if a callback is set.
     */
    public final void requestSuitableHost(boolean retryOnFailure) {
        SuitableHostResult suitableHostResult;
        if (this.settings.isNetworkReady()) {
            StateResult suitableHost = CloudServices.getInstance().getPadgdSvc().getSuitableHost(retryOnFailure);
            if (suitableHost != null && suitableHost.isSuccess() && (suitableHostResult = (SuitableHostResult) suitableHost.data) != null && !TextUtils.isEmpty(suitableHostResult.suitableHost)) {
                String hostUrl = ((SuitableHostResult) suitableHost.data).suitableHost;
                DiagLog.info("%s get suitable host result: %s", "StartPage", hostUrl);
                if (!hostUrl.startsWith("https://")) {
                    hostUrl = androidx.activity.b_2.m("https://", hostUrl);
                }
                PreferenceStore.getInstance().putString("SuitHost", hostUrl);
                // The time is stored in epoch milliseconds so readers can judge how old the stored
                // host is.
                PreferenceStore.getInstance().putLong("SuitHostGetTime", System.currentTimeMillis());
                ProgressListener progressListener = this.callback;
                if (progressListener != null) {
                    progressListener.onComplete();
                    return;
                }
                return;
            }
            // a failed first request is retried once
            if (retryOnFailure) {
                // Passing false ends the recursion at two calls; the second call reports
                // completion itself.
                requestSuitableHost(false);
                return;
            } else {
                DiagLog.errorAlways("%s get suitable host fucking 2 times error...", "StartPage");
                if (this.callback != null) {
                    this.callback.onComplete();
                }
                return;
            }
        }
        DiagLog.errorAlways("%s get suitable host no available network...", "StartPage");
        ProgressListener progressListener2 = this.callback;
        if (progressListener2 != null) {
            progressListener2.onComplete();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                ClientConfigStorage.syncClientConfig(this.settings, null);
                // -1 marks failure, meaning no database or an exception. Zero is a success with no
                // matching rows.
                int updatedRecordsCount = -1;
                DiagEventDatabase eventDatabase = DiagEventDatabase.getInstance();
                SQLiteDatabase database = eventDatabase.initializeDatabase();
                if (database != null) {
                    try {
                        // Every EventsBasic row whose Sent is -1 is set back to 0; the value is
                        // bound as the string "-1".
                        String whereClause = FormatUtils.string("%s = ?", "Sent");
                        String[] whereArgs = {"-1"};
                        ContentValues newValues = new ContentValues();
                        newValues.put("Sent", Integer.valueOf(0));
                        updatedRecordsCount = eventDatabase.initializeDatabase().update("EventsBasic", newValues, whereClause, whereArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (updatedRecordsCount < 0) {
                    DiagLog.errorAlways("%s process unready diag event error.", "ClientConfigControllerTask");
                } else {
                    DiagLog.verboseAlways("%s process unready diag event success. (%d)", "ClientConfigControllerTask", Integer.valueOf(updatedRecordsCount));
                }
                SessionState currentSettings = this.settings;
                // Component configs are fetched only when online. Offline runs go straight to
                // onComplete.
                if (currentSettings != null && currentSettings.isNetworkReady()) {
                    long startTime = System.currentTimeMillis();
                    StateResult remoteResult = CloudServices.getInstance().getAuthSvc().getComponentConfigs();
                    DiagLog.verbose("%s sync cost %dms", "ComponentConfig", Long.valueOf(System.currentTimeMillis() - startTime));
                    if (remoteResult != null && remoteResult.isSuccess()) {
                        if (remoteResult.data != null) {
                            // A null or empty configs array is logged as 0.
                            int configCount = ArrayUtil.isNullOrEmpty(((ComponentConfigResult) remoteResult.data).configs) ? 0 : ((ComponentConfigResult) remoteResult.data).configs.length;
                            DiagLog.info("%s sync successful. (%d)", "ComponentConfig", Integer.valueOf(configCount));
                            ComponentConfigResult.ComponentConfig[] configArray = ((ComponentConfigResult) remoteResult.data).configs;
                            try {
                                String configFilePath = ConfigPaths.resolveConfigFile(AppContext.getContext(), "cmpnt.cfg");
                                // An empty config list or an empty name map deletes cmpnt.cfg, but
                                // the in-memory map keeps its previous value.
                                if (ArrayUtil.isNullOrEmpty(configArray)) {
                                    FileUtils.deleteFile(configFilePath);
                                } else {
                                    Map<String, Map<String, String>> cultureNameMap = ComponentNameMapper.buildCultureNameMap(configArray);
                                    if (ArrayUtil.isNullOrEmpty(cultureNameMap)) {
                                        FileUtils.deleteFile(configFilePath);
                                    } else {
                                        String resultJson = StringCodec.encode(JSON.toJSONString(cultureNameMap));
                                        // The in-memory map changes only after the encoded text is
                                        // written, so memory and file agree on success.
                                        if (!TextUtils.isEmpty(resultJson) && FileUtils.writeFile(configFilePath, resultJson)) {
                                            ComponentNameMapper.cultureNameMap = cultureNameMap;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            DiagLog.info("%s sync successful. (Data empty)", "ComponentConfig");
                        }
                    } else if (remoteResult == null) {
                        DiagLog.errorAlways("%s sync error. (Result empty)", "ComponentConfig");
                    } else {
                        DiagLog.errorAlways("%s sync error. (Error: %d)", "ComponentConfig", Integer.valueOf(remoteResult.code));
                    }
                }
                // Completion is reported whatever the sync outcome, including errors that were
                // only printed.
                if (this.callback != null) {
                    this.callback.onComplete();
                    return;
                }
                return;
            default:
                Log.d("StartPage", "SuitableHostControllerTask start run....");
                requestSuitableHost(true);
                Log.d("StartPage", "SuitableHostControllerTask finish run....");
                return;
        }
    }
}
