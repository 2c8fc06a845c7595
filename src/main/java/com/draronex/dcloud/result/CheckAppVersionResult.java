/*
 * App version check reply carrying the new version number and name, the download URL, the OTA
 * delta package fields and both plain and per-culture descriptions. getUpdateInfo copies a subset
 * of these into an AppUpdateInfo.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.KeyValue;

import java.io.Serializable;
import java.util.Date;

public class CheckAppVersionResult extends SessionResult {
    public Integer NewVersion;              // 新版本号
    public String Code;                     // 新版本名
    public Boolean Forced;                  // 是否强制更新
    public Boolean NeedUpgrade;             // 是否需要升级
    public String URL;                      // 下載連結
    public Date PublishDatetime;            // 发布日期
    public String[] Description;            // 多语言更新描述
    /**
     * Binds from key "CultureDescription"; each entry pairs a name with an array of strings.
     */
    @JSONField(name = "CultureDescription")
    public AppUpdateDescription[] DescriptionV2;
    /**
     * Binds from key "Folder".
     */
    @JSONField(name = "Folder")
    public String PackageName;              // 软件包名(目录名)
    public KeyValue[] Externals;

    public String OtaPackageUrl;            // 软件升级差分包文件下载URL
    public String OtaPackageHash;           // 差分包文件Hash值
    public String MD5;                      // XAPP格式文件MD5值
    public Long OtaPackageSize;             // 差分包文件大小，单位byte
    public Boolean ForceUpgrade;            // 升级策略，true表示强制升级，false表示不需要强制升级


    /**
     * success is always false and errorCode always 0 here. forced comes from ForceUpgrade, not
     * Forced, and a null ForceUpgrade counts as false.
     */
    public AppUpdateInfo getUpdateInfo() {
        AppUpdateInfo updateInfo = new AppUpdateInfo();
        updateInfo.errorCode = 0;
        updateInfo.errorText = "";
        // Only the package name, the ForceUpgrade flag, both descriptions, Code and URL are
        // copied; NewVersion, NeedUpgrade, Forced, the OTA fields, MD5 and Externals are not.
        updateInfo.packageName = PackageName;
        updateInfo.success = false;
        updateInfo.forced = Boolean.TRUE.equals(ForceUpgrade);
        // The arrays are assigned by reference, so changes made through AppUpdateInfo also show in
        // this result.
        updateInfo.description = Description;
        updateInfo.descriptionV2 = DescriptionV2;
        // version receives Code, the version name string, not the integer NewVersion.
        updateInfo.version = Code;
        updateInfo.url = URL;

        return updateInfo;
    }

    public static class AppUpdateInfo implements Serializable {
        public int errorCode;
        public String errorText;
        public String url;              // 网络操作返回的下载URL
        public boolean forced;          // 是否强制更新
        public String version;          // 新版本名
        public String[] description;
        /**
         * Marks only that the request and parsing finished; it says nothing about whether an
         * update is needed.
         */
        public boolean success;         // 更新信息请求、解析等完成的结果，和是否更新无关
        public String packageName;
        public AppUpdateDescription[] descriptionV2;
    }

    /**
     * One per-culture description entry: a name and its array of strings.
     */
    public static class AppUpdateDescription {
        public String name;
        public String[] value;
    }
}
