package com.draronex.diagnostic.fwcom.servicedriver.download;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

/**
 * A download request: the urls to fetch into targetDir, their expected MD5s, the service it
 * belongs to, the user state given back in every notification, and the CDN strategy to use.
 */
public class DownloadParameter {
    private String serviceName;
    private String[] urls;
    private String[] md5s;
    private String targetDir;
    private boolean showProgress;
    private String userState;
    private boolean partialUpdate;
    private String originVersion;
    private String destVersion;
    private Strategy strategyInfo;

    public static DownloadParameter parseFromJson(String json) {
        return JSON.parseObject(json, DownloadParameter.class);
    }

    /**
     * Valid with at least one non-empty url and a target directory.
     */
    public boolean isValid() {
        if (urls == null || urls.length == 0 || TextUtils.isEmpty(targetDir)) {
            return false;
        }
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The expected MD5 of the download, or null when none was given.
     */
    public String fetchMD5() {
        if (md5s == null || md5s.length == 0) {
            return null;
        }
        return md5s[0];
    }

    /**
     * A notification in the given state for the first url of this request.
     */
    public DownloadNotification getDownloadNotification(String state) {
        DownloadNotification notification = DownloadNotification.newInstance();
        notification.setServiceName(serviceName);
        notification.setUrl(urls != null && urls.length > 0 ? urls[0] : null);
        notification.setUserState(userState);
        notification.setPartialUpdate(partialUpdate);
        notification.setOriginVersion(originVersion);
        notification.setDestVersion(destVersion);
        notification.setState(state);
        return notification;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public String[] getMd5s() {
        return md5s;
    }

    public void setMd5s(String[] md5s) {
        this.md5s = md5s;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public String getUserState() {
        return userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    public boolean isPartialUpdate() {
        return partialUpdate;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
    }

    public String getOriginVersion() {
        return originVersion;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }

    public String getDestVersion() {
        return destVersion;
    }

    public void setDestVersion(String destVersion) {
        this.destVersion = destVersion;
    }

    public Strategy getStrategyInfo() {
        return strategyInfo;
    }

    public void setStrategyInfo(Strategy strategyInfo) {
        this.strategyInfo = strategyInfo;
    }
}
