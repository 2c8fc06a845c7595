/*
 * Holds the descriptive fields of an app log record; only device serial, model, OS, package name
 * and app version are filled at construction.
 */
package com.draronex.appcore.log;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceInfo;

public class AppLogs {
    public String sno;
    public String model;
    public String appVersion;
    public String os;
    public String uiVersion;
    public String firmwareVersion;
    public int logLevel;
    public String lang;
    public long generateTime;
    public long fileSize;
    public String filePath;
    public String repGuid;
    public String packageName;
    public String[] label;

    /**
     * Reads these values through the shared application context; every other field keeps its
     * default of null or 0 until a caller sets it.
     */
    public AppLogs() {
        this.sno = DeviceInfo.getSerialNo(AppContext.getContext());
        this.model = DeviceInfo.getModel(AppContext.getContext());
        this.os = DeviceInfo.getProductVersion();
        this.packageName = AppUtils.getPackageName(AppContext.getContext());
        this.appVersion = AppUtils.getVerName(AppContext.getContext());
    }
}
