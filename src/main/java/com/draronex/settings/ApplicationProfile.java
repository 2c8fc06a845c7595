/*
 * Bean describing the installed app and its host OS, carrying the user, model and UI profiles, the
 * UI package and a last change time. fastjson fills an instance through its setters in fromJSON
 * and reads it back through its getters. initAppInfo sets only the app and OS identity strings
 * from the running context. The nested profiles are set separately. ClientConfigStorage and
 * FuncConfigStorage load it through AdasProfileStore. They update the supported cultures and the
 * function flags in its model profile, then save it back.
 */
package com.draronex.settings;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.model.ModelProfile;
import com.draronex.settings.model.UIPackage;
import com.draronex.settings.model.UserProfile;
import com.draronex.settings.model.X2.BaseProfile;
import com.draronex.settings.model.X2.UIProfile;

import java.util.Date;

public final class ApplicationProfile extends BaseProfile {
    private String appModel;
    private String appVersionCode;
    private String appVersionName;
    private Date lastChangeTime;
    private ModelProfile modelProfile;
    private String osVersionCode;
    private String osVersionName;
    private UIPackage uiPackage;
    private UIProfile uiProfile;
    private UserProfile userProfile;

    /**
     * Overwrites only the five identity fields; the nested profiles and lastChangeTime keep their
     * values.
     */
    public void initAppInfo(Context context) {
        this.appModel = AppUtils.getPackageName(context);
        this.appVersionName = AppUtils.getVerName(context);
        // The numeric version code is kept as text, so 42 is stored as "42".
        this.appVersionCode = String.valueOf(AppUtils.getVersionCode(context));
        this.osVersionName = DeviceInfo.getOsVersionName();
        // osVersionCode takes Build.VERSION.RELEASE, the release string, while osVersionName comes
        // from DeviceInfo.
        this.osVersionCode = Build.VERSION.RELEASE;
    }

    public UserProfile getUserProfile() {
        return this.userProfile;
    }

    public void setUserProfile(UserProfile userInfo) {
        this.userProfile = userInfo;
    }

    public ModelProfile getModelProfile() {
        return this.modelProfile;
    }

    public void setModelProfile(ModelProfile modelInfo) {
        this.modelProfile = modelInfo;
    }

    public UIProfile getUiProfile() {
        return this.uiProfile;
    }

    public void setUiProfile(UIProfile uiProfile2) {
        this.uiProfile = uiProfile2;
    }

    public UIPackage getUiPackage() {
        return this.uiPackage;
    }

    public void setUiPackage(UIPackage uiPackage2) {
        this.uiPackage = uiPackage2;
    }

    public Date getLastChangeTime() {
        return this.lastChangeTime;
    }

    public void setLastChangeTime(Date lastChangeTime2) {
        this.lastChangeTime = lastChangeTime2;
    }

    /**
     * Returns null for null or empty text and for any parse failure, so callers get a profile or
     * null and never an exception.
     */
    public static ApplicationProfile fromJSON(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            // fastjson populates the fields that have setters, which here includes each field of
            // this class.
            return JSON.parseObject(json, ApplicationProfile.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String getAppModel() {
        return this.appModel;
    }

    public void setAppModel(String appModel2) {
        this.appModel = appModel2;
    }

    public String getAppVersionName() {
        return this.appVersionName;
    }

    public void setAppVersionName(String appVersionName2) {
        this.appVersionName = appVersionName2;
    }

    public String getAppVersionCode() {
        return this.appVersionCode;
    }

    public void setAppVersionCode(String appVersionCode2) {
        this.appVersionCode = appVersionCode2;
    }

    public String getOsVersionName() {
        return this.osVersionName;
    }

    public void setOsVersionName(String osVersionName2) {
        this.osVersionName = osVersionName2;
    }

    public String getOsVersionCode() {
        return this.osVersionCode;
    }

    public void setOsVersionCode(String osVersionCode2) {
        this.osVersionCode = osVersionCode2;
    }
}
