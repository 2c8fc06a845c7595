/*
 * Reads device identity from two stores: the app preferences hold the device ID and activation
 * flag, and Settings.System holds the lock and protect flags, serial number, characters and model.
 * Missing values come back as empty strings, false or Build.MODEL instead of null. isVCIIntegrated
 * builds on getCharacters.
 */
package com.draronex.diagnostic.framework;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import prefs.AppPrefs;

/**
 * Reads device information from the system settings and the app preferences.
 */
public final class DeviceSettings {
    /**
     * 获取设备的ID
     * @param context
     * @return
     */
	public static String getDeviceID(Context context) {
        String value = AppPrefs.getString( "draronex_deviceid");

		return TextUtils.isEmpty(value) ? "" : value;
	}

    /**
     * 获取设备是否已激活
     * @param context
     * @return
     */
	public static boolean isActivated(Context context) {
		int value = 0;
		
		try {
            // An exception while reading counts as not activated, as does a zero or negative
            // value.
            value = AppPrefs.getInt( "draronex_isactivated");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (value > 0);
	}
	
	/**
	 * Set device ID.
	 * 
	 * @param context
	 * @param value
	 * @return
	 */
	public static boolean setDeviceID(Context context, String value) {
		return false;
	}

    public static boolean isLocked(Context context) {
		boolean result = false;
		int value = 0;
		
		try {
			// getInt without a default throws SettingNotFoundException when the key is absent,
			// which leaves value at 0 and the result false; isProtected works the same way.
			value = Settings.System.getInt(context.getContentResolver(), "draronex_islocked");
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		result = (value > 0);
		
		return result;
    }

    public static boolean isProtected(Context context) {
		boolean result = false;
		int value = 0;
		
		try {
			value = Settings.System.getInt(context.getContentResolver(), "draronex_isprotected");
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		result = (value > 0);
		
		return result;
    }

    /**
     * Get serial no.
     * 
     * @param context
     * @return
     */
    /**
     * 获取设备的序列号
     * @param context
     * @return
     */
	public static String getSerialNo(Context context) {
		String value = Settings.System.getString(context.getContentResolver(), "draronex_serialno");
		
		return TextUtils.isEmpty(value) ? "" : value;
	}

    public static String getCharacters(Context context) {
        String value = Settings.System.getString(context.getContentResolver(), "draronex_characters");

        return TextUtils.isEmpty(value) ? "" : value;
    }

    public static boolean isVCIIntegrated(Context context) {
        String value = getCharacters(context);

        if (TextUtils.isEmpty(value))
            return false;

        // Case-sensitive substring test: any characters string containing VCI, e.g. ABC_VCI_X,
        // counts as integrated.
        return value.indexOf("VCI") > -1;
    }

    /**
     * Set serial no.
     * 
     * @param context
     * @param value
     * @return
     */
	public static boolean setSerialNo(Context context, String value) {
		return false;
	}
	
	/**
	 * Get model information.
	 * 
	 * @param context
	 * @return
	 */
	public static String getModel(Context context) {
		String value = Settings.System.getString(context.getContentResolver(), "draronex_devicetype");
		
		// Falls back to the platform model name when draronex_devicetype is unset or empty.
		return TextUtils.isEmpty(value) ? Build.MODEL : value;
	}

    public static boolean isSecureDiagnosticPackageSupported() {
        return true;
    }
}
