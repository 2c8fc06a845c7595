/*
 * Tracks one remote package through download and install: a state byte, progress, error code and
 * text, timing strings, and an optional partial-update file and URL, all wrapped around the
 * RemotePackageInfo it was built from. The static factories create READY entries with zero
 * progress and no error, one per usable package, keyed by package code. toJsonString and
 * toArrayString turn instances into JSON, while toString gives a shorter hand-built form.
 * toInstallUserData copies the package fields into a PackageInfo2 for installing, switching file
 * name and path to the partial download when asked.
 */
package com.draronex.appcore.localpack;

import android.text.TextUtils;

import androidx.activity.b_2;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.result.RemotePackageInfo;

import rennemex.PackageInfo2;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonUtil;

public class RemotePackageState implements Serializable {
    /**
     * Values for the state field. Within this class READY is assigned by the factory and PROCESSED
     * is tested by isDownloadAndInstallFailed; the rest are only declared here.
     */
    public static final byte DOWNLOADING = 1;
    public static final byte INSTALLING = 2;
    public static final byte PAUSE = 5;
    public static final byte PROCESSED = 3;
    public static final byte READY = 0;
    public static final byte WAIT_DEPENDENCE = 4;
    private String dependencies;

    /**
     * The fastjson annotation excludes this field from JSON output and input, so toJsonString and
     * toArrayString never contain it; Java serialization still keeps it.
     */
    @JSONField(deserialize = false, serialize = false)
    private String dominator;
    private String endTime;
    private int errorCode;
    private String errorText;
    /**
     * Position of the package in the list given to createAndInitFromRemotePackages, counting
     * skipped entries too.
     */
    private int index;
    private String originVersion;
    /**
     * partialFilePath and partialUrl are read by toInstallUserData only when it is called with
     * partialUpdate true.
     */
    private String partialFilePath;
    private boolean partialUpdate;
    private String partialUrl;
    private double progress;
    private RemotePackageInfo remotePackage;
    private String startTime;
    private byte state;

    private String checkParam(RemotePackageInfo remotePackageInfo) {
        return remotePackageInfo != null ? remotePackageInfo.toJsonString() : null;
    }

    private String checkParam(String value) {
        if (TextUtils.isEmpty(value)) {
            return "\"\"";
        }
        return b_2.o("\"", value, "\"");
    }

    /**
     * Builds a READY entry with error code 0, empty error text and progress 0; timing, dependency
     * and partial-update fields stay null or false.
     */
    public static RemotePackageState createAndInitFromRemotePackage(
            int index, RemotePackageInfo remotePackage, String dominator) {
        RemotePackageState remotePackageState = new RemotePackageState();
        remotePackageState.setErrorCode(0);
        remotePackageState.setErrorText("");
        remotePackageState.setProgress(0.0d);
        remotePackageState.setRemotePackage(remotePackage);
        remotePackageState.setState(READY);
        remotePackageState.setDominator(dominator);
        remotePackageState.setIndex(index);
        return remotePackageState;
    }

    /**
     * Null or empty input gives an empty map. Null entries and entries with an empty FilePath are
     * skipped, yet index stays the original list position: for [A, null, B] the states get index 0
     * and 2. Keys are CodeNo, so a later package with the same CodeNo replaces the earlier one.
     */
    public static Map<String, RemotePackageState> createAndInitFromRemotePackages(List<RemotePackageInfo> remotePackages, String dominator) {
        if (remotePackages == null || remotePackages.size() == 0) {
            return new HashMap(0);
        }
        Map<String, RemotePackageState> hashMap = new HashMap();
        for (int i = 0; i < remotePackages.size(); i++) {
            if (remotePackages.get(i) != null && !TextUtils.isEmpty(((RemotePackageInfo) remotePackages.get(i)).FilePath)) {
                RemotePackageState createAndInitFromRemotePackage = createAndInitFromRemotePackage(i, (RemotePackageInfo) remotePackages.get(i), dominator);
                hashMap.put(((RemotePackageInfo) remotePackages.get(i)).CodeNo, createAndInitFromRemotePackage);
            }
        }
        return hashMap;
    }

    /**
     * Joins each state's toJsonString with commas inside brackets, writing null for null elements;
     * null or empty input yields [] and two states give [a,b]. The builder starts at capacity 16,
     * or at the list size when that is larger, and grows as needed.
     */
    public static synchronized String toArrayString(List<RemotePackageState> remotePackageStates) {
        String result;
        synchronized (RemotePackageState.class) {
            StringBuilder stringBuilder;
            if (remotePackageStates == null || remotePackageStates.size() <= 16) {
                stringBuilder = new StringBuilder(16);
            } else {
                stringBuilder = new StringBuilder(remotePackageStates.size());
            }
            stringBuilder.append("[");
            if (!(remotePackageStates == null || remotePackageStates.size() == 0)) {
                for (RemotePackageState remotePackageState : remotePackageStates) {
                    String json;
                    if (remotePackageState == null) {
                        json = "null";
                    } else {
                        json = remotePackageState.toJsonString();
                    }
                    stringBuilder.append(json);
                    stringBuilder.append(",");
                }
                // Drops the trailing comma left by the loop; this runs only when there is at least
                // one element, so a comma is always there to remove.
                stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), "");
            }
            stringBuilder.append("]");
            StringBuilder builder = stringBuilder;
            result = builder.toString();
            builder.delete(0, builder.length());
        }
        return result;
    }

    public String getDependencies() {
        return this.dependencies;
    }

    public String getDominator() {
        return this.dominator;
    }

    public String getEndTime() {
        return this.endTime;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorText() {
        return this.errorText;
    }

    public int getIndex() {
        return this.index;
    }

    public String getOriginVersion() {
        return this.originVersion;
    }

    public String getPartialFilePath() {
        return this.partialFilePath;
    }

    public String getPartialUrl() {
        return this.partialUrl;
    }

    public double getProgress() {
        return this.progress;
    }

    public RemotePackageInfo getRemotePackage() {
        return this.remotePackage;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public byte getState() {
        return this.state;
    }

    /**
     * True only when state is PROCESSED and errorCode is one of the six listed values; any other
     * code, or the same code in another state, gives false.
     */
    public boolean isDownloadAndInstallFailed() {
        return (getErrorCode() == 10153
                || getErrorCode() == 10150
                || getErrorCode() == 30002
                || getErrorCode() == 30003
                || getErrorCode() == 30004
                || getErrorCode() == 10151)
                && getState() == PROCESSED;
    }

    public boolean isPartialUpdate() {
        return this.partialUpdate;
    }

    public void setDependencies(String dependencies) {
        this.dependencies = dependencies;
    }

    public void setDominator(String dominator) {
        this.dominator = dominator;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }

    public void setPartialFilePath(String partialFilePath) {
        this.partialFilePath = partialFilePath;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
    }

    public void setPartialUrl(String partialUrl) {
        this.partialUrl = partialUrl;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setRemotePackage(RemotePackageInfo remotePackageInfo) {
        this.remotePackage = remotePackageInfo;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setState(byte state) {
        this.state = state;
    }

    /**
     * Requires remotePackage to be non-null. The argument, not the partialUpdate field, picks the
     * source: when true, FileName is the last path segment of partialFilePath and FilePath is
     * partialUrl, so both must be set; otherwise both come from remotePackage. DestVersion always
     * equals the copied Version.
     */
    public PackageInfo2 toInstallUserData(boolean partialUpdate) {
        PackageInfo2 packageInfo = new PackageInfo2();
        packageInfo.AddTime = this.remotePackage.AddTime;
        packageInfo.CategoryName = this.remotePackage.CategoryName;
        packageInfo.CCID = this.remotePackage.CCID;
        packageInfo.CID = this.remotePackage.CID;
        packageInfo.CodeNo = this.remotePackage.CodeNo;
        packageInfo.FileName = !partialUpdate ? this.remotePackage.FileName : new File(this.partialFilePath).getName();
        packageInfo.FilePath = !partialUpdate ? this.remotePackage.FilePath : this.partialUrl;
        packageInfo.LanguageCode = this.remotePackage.LanguageCode;
        packageInfo.ProductSN = this.remotePackage.ProductSN;
        packageInfo.ProductSNFixed = this.remotePackage.ProductSNFixed;
        packageInfo.ProKeyword = this.remotePackage.ProKeyword;
        packageInfo.SelName = this.remotePackage.SelName;
        packageInfo.SNID = this.remotePackage.SNID;
        packageInfo.TypeId = this.remotePackage.TypeId;
        packageInfo.Version = this.remotePackage.Version;
        packageInfo.IncVersions = this.remotePackage.IncVersions;
        packageInfo.partialUpdate = partialUpdate;
        packageInfo.DestVersion = packageInfo.Version;
        return packageInfo;
    }

    /**
     * Serializes the whole object through JsonUtil while holding this instance's lock, so two
     * calls on the same object cannot overlap; the setters take no lock.
     */
    public synchronized String toJsonString() {
        return JsonUtil.toJSONString(this);
    }

    @Override
    public String toString() {
        // Builds a compact JSON-like summary that uses the package's short form rather than its
        // full JSON.
        StringBuilder stringBuilder = b_2.t("{\"remotePackage\":");
        RemotePackageInfo remotePackageInfo = this.remotePackage;
        stringBuilder.append(remotePackageInfo == null ? "null" : remotePackageInfo.toShortString());
        stringBuilder.append(", \"state\":");
        stringBuilder.append(this.state);
        stringBuilder.append(", \"dependencies\":\"");
        stringBuilder.append(this.dependencies);
        stringBuilder.append('\"');
        stringBuilder.append(", \"progress\":");
        stringBuilder.append(this.progress);
        stringBuilder.append(", \"errorCode\":");
        stringBuilder.append(this.errorCode);
        stringBuilder.append(", \"errorText\":\"");
        // Double quotes inside errorText become single quotes so the quoted value stays closed;
        // null or empty text is written as an empty string.
        String escapedErrorText = this.errorText;
        if (!TextUtils.isEmpty(escapedErrorText)) {
            escapedErrorText = escapedErrorText.replace("\"", "'");
        } else {
            escapedErrorText = "";
        }
        stringBuilder.append(escapedErrorText);
        stringBuilder.append('\"');
        stringBuilder.append(", \"index\":");
        stringBuilder.append(this.index);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
