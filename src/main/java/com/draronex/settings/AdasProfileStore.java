package com.draronex.settings;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.settings.model.AdasProfile;
import com.draronex.settings.model.UIPackage;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import app.archive.FileUtils;
import app.storage.ProfilePaths;

/**
 * Static store of the application profile (Diagnosis/profile/[serial]/app.pro, with the user part
 * also in user.pro, which the start page reads before anything else) and of the cached ADAS
 * profile (adas.cfg, read by ProfileManager.getAdasProfile). Both are guarded by this class's
 * lock. The is* methods tell the USB tools apart.
 */
public final class AdasProfileStore {
    public static ApplicationProfile profile;
    public static AdasProfile cachedProfile;

    /**
     * USB serial tools of the KC501 immobiliser, as KC501ImmoHandler registers them.
     */
    public static final int[][] KC501_DEVICES = {{0x1A86, 0x7523}, {0x0483, 0x5740}, {0x1A86, 0x5523}, {0x1FCF, 0x0094}, {0x4844, 0x0094}};

    /**
     * Returns the cached profile, reading app.pro first when reload is set or nothing is cached.
     * Null when there is no readable profile.
     */
    public static synchronized ApplicationProfile loadProfile(Context context, boolean reload) {
        if (profile == null || reload) {
            try {
                String json = FileUtils.readAllText(new File(ProfilePaths.getAppProfilePath(context)), "UTF-8");
                ApplicationProfile loaded = ApplicationProfile.fromJSON(json);
                if (loaded != null || profile == null) {
                    profile = loaded;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return profile;
    }

    public static UIPackage getUiPackage(Context context) {
        ApplicationProfile appProfile = loadProfile(context, false);
        return appProfile == null ? null : appProfile.getUiPackage();
    }

    /**
     * Writes app.pro and user.pro; the cache takes the profile only when both were written.
     */
    public static synchronized boolean saveProfile(ApplicationProfile appProfile) {
        if (appProfile == null) {
            return false;
        }
        try {
            Context context = AppContext.getContext();
            appProfile.setLastChangeTime(new Date());
            String json = JSON.toJSONString(appProfile);
            if (TextUtils.isEmpty(json) || !FileUtils.writeFile(ProfilePaths.getAppProfilePath(context), json, false, "UTF-8")) {
                return false;
            }
            if (appProfile.getUserProfile() != null
                    && !FileUtils.writeFile(ProfilePaths.getUserProfilePath(context), JSON.toJSONString(appProfile.getUserProfile()), false, "UTF-8")) {
                return false;
            }
            profile = appProfile;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An ADAS profile counts only when it was activated.
     */
    public static boolean isValid(AdasProfile adasProfile) {
        return adasProfile != null && adasProfile.isActivate() && !TextUtils.isEmpty(adasProfile.getSerialNo());
    }

    public static String getProductName(UsbDevice device) {
        if (device == null || device.getProductName() == null) {
            return "";
        }
        return device.getProductName().toUpperCase(Locale.ENGLISH);
    }

    public static boolean isKc100(UsbDevice device) {
        return getProductName(device).contains("KC100");
    }

    public static boolean isKc501(UsbDevice device) {
        return isPrimaryVciDevice(device) || isSecondaryVciDevice(device) || getProductName(device).contains("KC501");
    }

    public static boolean isM600(UsbDevice device) {
        return getProductName(device).contains("M600");
    }

    public static boolean isToyota(UsbDevice device) {
        return getProductName(device).contains("TOYOTA");
    }

    /**
     * The KC501 serial tools of KC501_DEVICES.
     */
    public static boolean isPrimaryVciDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        for (int[] ids : KC501_DEVICES) {
            if (device.getVendorId() == ids[0] && device.getProductId() == ids[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The native tools, accepted by vendor alone (as UsbDeviceProvider does).
     */
    public static boolean isSecondaryVciDevice(UsbDevice device) {
        return DTCInfo.isNativeUsbDevice(device);
    }

    /**
     * A VCI that names itself so.
     */
    public static boolean isVciDevice(UsbDevice device) {
        return getProductName(device).contains("VCI");
    }

    /**
     * A CDC serial device that is none of the immobiliser tools.
     */
    public static boolean isAltVciDevice(UsbDevice device) {
        return DTCInfo.isCdcDevice(device) && !isKc501(device) && !isKc100(device);
    }
}
