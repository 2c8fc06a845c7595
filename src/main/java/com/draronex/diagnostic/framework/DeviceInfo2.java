/*
 * Reads device identity and status values. For ID and serial number it tries app-level or
 * system-level sources first and falls back to the local SharedPreferences store in PrefsStore.
 * For lock and protection it reads system settings, and for the feature checks a system property.
 * The setters write to the local store only while the higher-level value is empty.
 * clearLegacyAppData removes old data folders and files, first through a shell command and then
 * through file utilities if that command cannot be run or waited on.
 */
package com.draronex.diagnostic.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.activity.b_2;

import java.io.File;
import java.io.IOException;

/**
 * 遗留设备相关数据
 */
@Deprecated
public final class DeviceInfo2 {

    /**
     * Cleanup runs only when the DRARONEX folder exists under the internal files directory; a VINCode
     * folder on its own does not trigger it.
     */
    public static void clearLegacyAppData(Context context) {
        String internalRoot = context.getFilesDir().getAbsolutePath();
        final String STR_NATIVE_SAVE_PATH_OLD = b_2.m(internalRoot, "/VINCode");
        final String STR_NATIVE_SAVE_PATH = b_2.m(internalRoot, "/DRARONEX");
        File fileNativePath = new File(STR_NATIVE_SAVE_PATH);

        if (fileNativePath.exists()) {
            boolean finished = false;
            Process process = null;
            try {
                // Both folder paths go into one rm -rf command. waitFor blocks until the command
                // ends, so finished is true only when the command could be started and awaited
                // without an exception.
                process = Runtime.getRuntime().exec("rm -rf " + STR_NATIVE_SAVE_PATH_OLD + " " + STR_NATIVE_SAVE_PATH);
                process.waitFor();
                finished = true;
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }finally {
                if (process != null) {
                    // destroy runs in every outcome, so the process handle is released even after
                    // an interrupt.
                    process.destroy();
                }
            }

            // the shell command failed, delete the folders directly
            if (!finished){
                app.archive.FileUtils.deleteDirectory(STR_NATIVE_SAVE_PATH_OLD);
                app.archive.FileUtils.deleteDirectory(STR_NATIVE_SAVE_PATH);
            }

            // These two files are removed whether the shell command or the fallback deletion was
            // used.
            app.archive.FileUtils.deleteFile(internalRoot + "/libscan.so");
            app.archive.FileUtils.deleteFile(internalRoot + "/vsearch.db");
        }
    }

    public static String getCharacters() {
        // The default is an empty string when the property is unset, and both feature checks below
        // treat that as "no features".
        return SystemProperties.getString("ro.product.characters", "");
    }

    public static String getDeviceID(Context context) {
        // A non-empty app-level ID wins. When it is empty or null, the ClientID from the local
        // store is returned, which may itself be "".
        String clientID = prefs.AppPrefs.getString("draronex_deviceid");
        return TextUtils.isEmpty(clientID) ? PrefsStore.getClientID(context) : clientID;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerialNo(Context context) {
        String serialNo = Settings.System.getString(context.getContentResolver(), "draronex_serialno");
        return TextUtils.isEmpty(serialNo) ? PrefsStore.getSerialNo(context) : serialNo;
    }

    public static boolean isActivated(Context context) {
        // Any stored ClientID counts as activated without consulting the app-level flag.
        if (!TextUtils.isEmpty(PrefsStore.getClientID(context))) {
            return true;
        }
        int activated = 0;
        try {
            // Any exception while reading the flag leaves activated at 0, so the result is false.
            activated = prefs.AppPrefs.getInt("draronex_isactivated");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activated > 0;
    }

    public static boolean isLocked(Context context) {
        int locked = 0;
        try {
            // A missing setting throws SettingNotFoundException, which is caught, so an absent
            // setting means not locked. isProtected below follows the same rule.
            locked = Settings.System.getInt(context.getContentResolver(), "draronex_islocked");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return locked > 0;
    }

    public static boolean isProtected(Context context) {
        int isProtected = 0;
        try {
            isProtected = Settings.System.getInt(context.getContentResolver(), "draronex_isprotected");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return isProtected > 0;
    }

    public static boolean isSecureDiagnosticPackageSupported() {
        String characters = getCharacters();
        // This is a substring test. For example, characters "VCI,S+" makes both this check and
        // isVCIIntegrated return true.
        return TextUtils.isEmpty(characters)? false : (characters.indexOf("S+") > -1);
    }

    public static boolean isVCIIntegrated() {
        String characters = getCharacters();
        return TextUtils.isEmpty(characters)? false : (characters.indexOf("VCI") > -1);
    }

    public static boolean setDeviceID(Context context, String deviceID) {
        // Writes to the local store only when no app-level ID exists. Otherwise it returns true
        // without writing, and getDeviceID keeps returning the app-level value.
        if (TextUtils.isEmpty(prefs.AppPrefs.getString("draronex_deviceid"))) {
            return PrefsStore.setClientID(context, deviceID);
        }
        return true;
    }

    public static boolean setSerialNo(Context context, String serialNo) {
        // As with setDeviceID, an existing system setting blocks the write, and the method still
        // reports success.
        if (TextUtils.isEmpty(Settings.System.getString(context.getContentResolver(), "draronex_serialno"))) {
            return PrefsStore.setSerialNo(context, serialNo);
        }
        return true;
    }

    /**
     * Reads and writes ClientID and SerialNo in the private "Cocos2dxPrefsFile" preferences. A
     * missing key reads as an empty string, never null.
     */
    public static final class PrefsStore {

        public static String getClientID(Context context) {
            String clientID;
            SharedPreferences preference = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            if (preference.contains("ClientID")) {
                clientID = preference.getString("ClientID", "");
            } else {
                clientID = "";
            }
            return clientID;
        }

        public static String getSerialNo(Context context) {
            String serialNo;
            SharedPreferences preference = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            if (preference.contains("SerialNo")) {
                serialNo = preference.getString("SerialNo", "");
            } else {
                serialNo = "";
            }
            return serialNo;
        }

        public static boolean isLegacyDevice(Context context) {
            SharedPreferences preference = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            // A device counts as legacy when the key "unit" is present, whatever its value.
            return preference != null && preference.contains("unit");
        }

        public static boolean setClientID(Context context, String clientID) {
            SharedPreferences.Editor editor = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putString("ClientID", clientID);
            // apply queues an asynchronous write, and commit then writes synchronously. The
            // boolean returned to callers is commit's success result.
            editor.apply();
            return editor.commit();
        }

        public static boolean setSerialNo(Context context, String serialNo) {
            SharedPreferences.Editor editor = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putString("SerialNo", serialNo);
            editor.apply();
            return editor.commit();
        }
    }

}
