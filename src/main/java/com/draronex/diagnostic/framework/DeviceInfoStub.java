/*
 * Offers the same static API as DeviceInfo2 without any system-level or app-level sources. The ID
 * and serial number come only from DeviceInfo2.PrefsStore, and the setters write straight to it.
 * Characters, lock, protection and feature checks are fixed to empty or false.
 */
package com.draronex.diagnostic.framework;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

/**
 * 遗留设备相关数据
 */
public final class DeviceInfoStub {

    public static String getCharacters() {
        return "";
    }

    public static String getDeviceID(Context context) {
        return DeviceInfo2.PrefsStore.getClientID(context);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerialNo(Context context) {
        return DeviceInfo2.PrefsStore.getSerialNo(context);
    }

    public static boolean isActivated(Context context) {
        // Because getClientID returns "" for a missing key, a device with no stored ClientID is
        // never activated.
        return !TextUtils.isEmpty(getDeviceID(context));
    }

    public static boolean isLocked(Context context) {
        return false;
    }

    public static boolean isProtected(Context context) {
        return false;
    }

    public static boolean isSecureDiagnosticPackageSupported() {
        return false;
    }

    public static boolean isVCIIntegrated() {
        return false;
    }

    public static boolean setDeviceID(Context context, String deviceID) {
        return DeviceInfo2.PrefsStore.setClientID(context, deviceID);
    }

    public static boolean setSerialNo(Context context, String serialNo) {
        return DeviceInfo2.PrefsStore.setSerialNo(context, serialNo);
    }

}
