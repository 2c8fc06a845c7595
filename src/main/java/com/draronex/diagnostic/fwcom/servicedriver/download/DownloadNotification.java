package com.draronex.diagnostic.fwcom.servicedriver.download;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;

/**
 * Notification of one download: state START, PROGRESS, PAUSE, STATE_RECORD or END, with the url,
 * the target file, the sizes and progress, and the user state of the request it belongs to.
 */
public class DownloadNotification extends ServiceInvokeNotification {
    private String url;
    private String state;
    private String targetPath;
    private long totalSize;
    private long currentSize;
    private double progress;
    private String userState;
    private boolean partialUpdate;
    private String originVersion;
    private String destVersion;
    private boolean install;
    private boolean isfinish;
    private DownloadLog downloadLog;

    public static DownloadNotification newInstance() {
        DownloadNotification notification = new DownloadNotification();
        notification.recycle();
        return notification;
    }

    @Override
    public void onRecycle() {
        this.url = null;
        this.state = null;
        this.targetPath = null;
        this.totalSize = 0L;
        this.currentSize = 0L;
        this.progress = 0;
        this.userState = null;
        this.partialUpdate = false;
        this.originVersion = null;
        this.destVersion = null;
        this.install = false;
        this.isfinish = false;
        this.downloadLog = null;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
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

    public boolean isInstall() {
        return install;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }

    public boolean isIsfinish() {
        return isfinish;
    }

    public void setIsfinish(boolean isfinish) {
        this.isfinish = isfinish;
    }

    public DownloadLog getDownloadLog() {
        return downloadLog;
    }

    public void setDownloadLog(DownloadLog downloadLog) {
        this.downloadLog = downloadLog;
    }
}
