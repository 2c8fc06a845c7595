/*
 * Serves the JavaScript side's requests about the application profile: reading it, writing its
 * user part back, and reading the component name map. Each public action only queues an invoke*
 * method on the thread pool. That method does the work and answers either through the call's
 * callback (retResult) or as a named global event (retGlobalResult). Reading decorates the profile
 * held in app settings with version, device, stored login data, an ECU-picture flag and the chosen
 * culture, then serializes it. Writing merges the posted user profile into the stored one,
 * switches language on a culture change, installs a new company logo and saves the settings.
 * Shared static state includes AppSettings.culture, FcaMetaHelper.keySuffix,
 * ComponentNameMapper.cultureNameMap and the plugin's draroNexContext.
 */
package com.peldatix.executor;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.oem.fca.FcaMetaHelper;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.AppSettings;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ClientConfig;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.ComponentNameMapper;
import com.draronex.settings.CultureUtils;
import com.draronex.settings.model.UserProfile;
import com.draronex.settings.model.X2.AppCulture;
import com.draronex.settings.model.X2.User;
import app.context.DraroNexContext;
import app.media.ImageCompressor;
import app.storage.ConfigPaths;
import app.storage.DiagnosisDirs;
import diag.log.DiagLog;
import app.archive.FileUtils;
import json.JsonUtil;
import prefs.PreferenceStore;
import widget.StringCodec;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

public class ProfileCenterExecutor extends ActionExecutor {


    public ProfileCenterExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    public void getApplicationProfile(CallbackContext callbackContext, JSONArray jsonArray) {
        // The callback travels into the task so the answer returns on this same JS call; the
        // argument array is not read.
        submitInThreadPool(() -> invokeGetApplicationProfile(callbackContext));
    }

    // GET_COMPONENT_CONFIG
    public void getComponentConfig(CallbackContext callbackContext, JSONArray jsonArray) {
        // Although the callback is handed to the pool, the map itself goes out as the
        // GET_COMPONENT_CONFIG global event, not through retResult.
        submitInThreadPool(callbackContext, () -> invokeGetComponentConfig());
    }

    public void setApplicationProfile(CallbackContext callbackContext, JSONArray jsonArray) {

        // The task reads only the first array element, expected to be the whole profile as one
        // JSON string.
        submitInThreadPool(() -> invokeSetApplicationProfile(jsonArray, callbackContext));

    }


    /**
     * The culture is set on the static setting, the package manager and the local package cache
     * before requestTree and requestLogin run, so those reloads start under the new language. The
     * activity configuration is then updated and the download manager reset.
     */
    private void changeLanguage(String language) {
        AppSettings.culture = language;
        BaseApplicationPlugin.draroNexContext.packageManager.setCulture(language);
        BaseApplicationPlugin.draroNexContext.localPackageCache.setCulture(language);
        BaseApplicationPlugin.draroNexContext.localPackageCache.requestTree();
        BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
        DeviceInfo.updateConfiguration4Local(this.getActivity(), language);
        BaseApplicationPlugin.draroNexContext.downloadManager.reset();
    }

    /**
     * Answers with the profile as JSON, or an empty string when building or serialization gives
     * nothing or fails. The
     * first template ID seen becomes FcaMetaHelper.keySuffix; a suffix already set is never
     * replaced here.
     */
    private void invokeGetApplicationProfile(CallbackContext callbackContext) {

        try {
            DiagLog.vv("get application profile start.");

            // Null when settings hold no profile; the template-ID step is then skipped and the
            // null goes on to serialization.
            ApplicationProfile applicationProfile = getApplicationProfile();
            if (applicationProfile != null && applicationProfile.getUiProfile() != null) {

                String templateID = applicationProfile.getUiProfile().getTemplateId();

                if (TextUtils.isEmpty(FcaMetaHelper.keySuffix)) {
                    FcaMetaHelper.keySuffix = templateID;
                }
            }
            String applicationProfileString = JsonUtil.toJSONString(applicationProfile);
            // A null or empty serialization is sent as "", so the JS side receives a string in
            // every case.
            retResult(callbackContext, TextUtils.isEmpty(applicationProfileString) ? "" : applicationProfileString);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "get application profile error. " + e.getMessage());
            retResult(callbackContext, "");
        }
    }

    /**
     * Changes the profile object held in settings in place and returns that same instance; nothing
     * is saved here. It returns null only when settings hold no profile.
     */
    private ApplicationProfile getApplicationProfile() {
        ApplicationProfile applicationProfile = getApp().settings.appInfo.getApplicationProfile();
        if (null == applicationProfile) {
            Log.e(TAG, "getApplicationProfile error:getApplicationProfile() is null!!!!!!!!!!!!!!!!!!");
            return null;
        }
        // Appending "" turns the numeric version code into a string, e.g. 37 becomes "37".
        applicationProfile.setAppVersionCode(AppUtils.getVersionCode(AppContext.getContext()) + "");
        applicationProfile.setAppVersionName(AppUtils.getVerName(AppContext.getContext()));
        applicationProfile.setAppModel(DeviceInfo.getApplicationModel(AppContext.getContext()));
        applicationProfile.setOsVersionCode(DeviceInfo.getProductVersion());
        applicationProfile.setOsVersionName(DeviceInfo.getOsVersionName());

        // All user fields come from the "User" preference store. Missing keys give "" for strings
        // and 0 for the timestamp.
        PreferenceStore preferenceStore = PreferenceStore.getInstance("User");
        String userToken = preferenceStore.getString("UserToken", "");
        long timestamp = preferenceStore.preferences.getLong("Timestamp", 0);

        // the token counts only while its JWT expiry lies in the future
        long exp = CommonUtils.extractExpFromJwt(userToken);
        // exp is in seconds and currentTimeMillis in milliseconds, hence the ×1000. An exp of 2000
        // keeps the token until the clock passes 2,000,000 ms. An exp of 0, meaning no readable
        // expiry, clears the token.
        if (exp != 0 && System.currentTimeMillis() < exp * 1000) {
        } else {
            userToken = "";
        }

        User user = new User();
        user.setAvatarUrl(preferenceStore.getString("AvatarUrl", ""));
        user.setEmail(preferenceStore.getString("Email", ""));
        user.setNickName(preferenceStore.getString("Nickname", ""));
        user.setPhone(preferenceStore.getString("Phone", ""));
        // Login status and member number follow the checked token: an expired token gives status 0
        // and an empty member number even when both are stored. Avatar, email, name and phone are
        // filled either way.
        user.setLoginStatus(TextUtils.isEmpty(userToken) ? 0 : 1);
        user.setTimestamp(timestamp);
        user.setMemberNo(TextUtils.isEmpty(userToken) ? "" : preferenceStore.getString("MemberNo", ""));
        user.setUserToken(userToken);

        // Expects the profile to carry a user profile; if it is null this throws, and the caller
        // answers "".
        applicationProfile.getUserProfile().setUser(user);

        if (null != applicationProfile.getModelProfile()) {
            // ECU picture support is flagged by whether ECU_PICT exists in the Draronex directory.
            String ecuPict = DiagnosisDirs.getDraronexDir(this.getActivity()) + "/ECU_PICT";
            applicationProfile.getModelProfile().setSuptShowEcuPict(FileUtils.fileExists(ecuPict) ? 1 : 0);
        }

        ClientConfig clientConfig = DraroNexContext.instance.settings.clientConfig;
        // The flag passed is 0 in offline mode and 1 otherwise. When offlineExpired returns true,
        // the VCI serial numbers are cleared in the profile.
        if (getPlugin().offlineExpired(clientConfig.isOfflineMode() ? 0 : 1)) {
            applicationProfile.getUserProfile().setVciSerialNos(null);
        }

        if (null != applicationProfile.getModelProfile()) {
            AppCulture[] appCultures = applicationProfile.getModelProfile().getSuptCultures();
            AppCulture[] cachedAppCultures = ClientConfigStorage.getCachedCultures();
            // A non-empty cached culture list replaces the model's own list and is written into
            // the profile. A null or empty cache keeps the model's list.
            if (ArrayUtil.isNullOrEmpty(cachedAppCultures) == false) {
                appCultures = cachedAppCultures;
                applicationProfile.getModelProfile().setSuptCultures(appCultures);
            }
            if (appCultures != null) {
                // The user's culture is replaced by whatever selectCulture picks from the
                // supported list, given the user's current culture.
                String currLanguage = CultureUtils.selectCulture(appCultures, applicationProfile.getUserProfile().getCulture());
                applicationProfile.getUserProfile().setCulture(currLanguage);
            }
        }
        return applicationProfile;
    }

    /**
     * Loads the map at most once per process once a parse succeeds, then reuses the static field.
     * A missing or empty file or a failed parse leaves it null, so the next call tries again.
     */
    private void invokeGetComponentConfig() {
        try {
            if (ComponentNameMapper.cultureNameMap == null) {
                String content = FileUtils.readAllText(ConfigPaths.resolveConfigFile(AppContext.getContext(), "cmpnt.cfg"));

                // File content is passed through StringCodec.unwrap before parsing; an empty
                // result skips the parse.
                if (!TextUtils.isEmpty(content)) content = StringCodec.unwrap(content);

                if (!TextUtils.isEmpty(content)) {
                    ComponentNameMapper.cultureNameMap = JSON.parseObject(content, Map.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty map stands in for null, so the event never carries null.
        Map<String, Map<String, String>> cultureNameMap = null == ComponentNameMapper.cultureNameMap ? new HashMap<String, Map<String, String>>() : ComponentNameMapper.cultureNameMap;

        retGlobalResult("GET_COMPONENT_CONFIG", cultureNameMap);
    }

    private void invokeSetApplicationProfile(JSONArray data, CallbackContext callbackContext) {
        // "0" is the failure answer. The finally block sends ret whether the work succeeded,
        // stopped early or threw; "1" is set only after the save.
        String ret = "0";
        try {
            String applicationProfile = "";
            try {
                // A null array, a null first element or an empty array all give "", which ends
                // with "0" answered.
                applicationProfile = null == data || data.isNull(0) || data.length() <= 0 ? "" : data.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(applicationProfile)) {
                ApplicationProfile appProfile = JSON.parseObject(applicationProfile, ApplicationProfile.class);
                if (null != appProfile) {

                    UserProfile user = appProfile.getUserProfile();
                    UserProfile appUser = getApp().getUserProfile();
                    if (null != user && null != appUser) {
                        // The posted profile cannot change preCulture; it is copied from the
                        // stored profile before the merge.
                        user.setPreCulture(appUser.getPreCulture());

                        // Compared before appUser.update, while the stored culture is still the
                        // old one.
                        boolean changeCulture = !TextUtils.equals(appUser.getCulture(), user.getCulture());
                        if (changeCulture)
                            changeLanguage(user.getCulture());

                        // A logo is handled only when its path differs from the stored one and the
                        // file exists.
                        if (!TextUtils.equals(appUser.getCompanyLogo(), user.getCompanyLogo()) &&
                                FileUtils.fileExists(user.getCompanyLogo())) {
                            String markerFilePath = ConfigPaths.getMarkerFilePath(AppContext.getContext());
                            String companyLogo = ConfigPaths.getCompanyLogoPath(AppContext.getContext());
                            // When the posted path is the marker file, the file is moved into
                            // place: the old logo is deleted and the file copied. The source is
                            // deleted and the path switched only when the copy returns non-null.
                            if (TextUtils.equals(user.getCompanyLogo(), markerFilePath)) {
                                FileUtils.deleteFile(companyLogo);

                                if (FileUtils.copyFile(user.getCompanyLogo(), companyLogo) != null) {
                                    FileUtils.deleteFile(user.getCompanyLogo());
                                    user.setCompanyLogo(companyLogo);
                                }
                            } else if (ImageCompressor.compressImage(user.getCompanyLogo(), companyLogo, 51200)) { // 50kb
                                user.setCompanyLogo(companyLogo);
                            }
                        }

                        // Merges the posted values into the stored user profile, which is then set
                        // back on the settings profile and saved to persist it.
                        appUser.update(user);

                        getApp().settings.appInfo.getApplicationProfile().setUserProfile(appUser);
                        getApp().settings.appInfo.save();

                        if (changeCulture) {
                            // The download manager is reset a second time after the save when the
                            // culture changed; changeLanguage already reset it once before.
                            BaseApplicationPlugin.draroNexContext.downloadManager.reset();
                        }

                        ret = "1";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            retResult(callbackContext, ret);
        }
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void invokeGetComponentConfig(ProfileCenterExecutor executor) { executor.invokeGetComponentConfig(); }
    public static void invokeGetApplicationProfile(ProfileCenterExecutor executor, CallbackContext callbackContext) { executor.invokeGetApplicationProfile(callbackContext); }
}
