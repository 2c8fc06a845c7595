/*
 * Decides whether the app may read the list of installed apps, trying sources in order.
 * hasInstalledAppsPermission first asks isInstalledAppsPermissionDeclared whether
 * GET_INSTALLED_APPS exists as a dangerous runtime permission, or a secure setting enables it, and
 * if so checks whether it is granted. Otherwise, when VersionCompat reports app-op support and
 * AppOpsManager declares OP_GET_INSTALLED_APPS, it may ask ContextUtils whether the op is allowed;
 * every remaining case allows access.
 */
package com.draronex.diagnostic.fwcom.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.provider.Settings;

/**
 * 【描述】：应用列表权限判断类
 */
public final class InstalledAppsChecker {

    private static final String GET_INSTALLED_APPS = "com.android.permission.GET_INSTALLED_APPS";

    public static boolean isInstalledAppsOpDeclared() {
        try {
            // Reflection only tests whether the field exists; its value is never read.
            Class.forName(AppOpsManager.class.getName()).getDeclaredField("OP_GET_INSTALLED_APPS");
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean isInstalledAppsPermissionDeclared(Context context) {
        try {
            PermissionInfo info = context.getPackageManager().getPermissionInfo(GET_INSTALLED_APPS, 0);
            if (info != null) {
                // getProtection() is used at the level SdkLevel.isAndroid9 checks; otherwise
                // protectionLevel is masked with PROTECTION_MASK_BASE to drop the flag bits before
                // comparing.
                if (SdkLevel.isAndroid9()) {
                    return info.getProtection() == PermissionInfo.PROTECTION_DANGEROUS;
                } else {
                    return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) ==
                            PermissionInfo.PROTECTION_DANGEROUS;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reached when the permission is unknown or not dangerous; a setting value of 1 counts as
        // declared, and a missing setting gives false.
        try {
            return Settings.Secure.getInt(context.getContentResolver(),
                    "oem_installed_apps_runtime_permission_enable") == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean hasInstalledAppsPermission(Context context) {
        if (isInstalledAppsPermissionDeclared(context)) {
            return context.checkSelfPermission(GET_INSTALLED_APPS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }

        if (VersionCompat.isAppOpsSupported() && isInstalledAppsOpDeclared()) {
            if (VersionCompat.isAppOpsCheckRequired()) {
                return ContextUtils.isInstalledAppsOpAllowed(context);
            }

            return true;
        }

        // With neither a declared permission nor a declared app-op there is nothing to check, so
        // access is assumed.
        return true;
    }
}
