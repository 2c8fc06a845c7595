package com.draronex.diagnostic.fwcom.permission;

import android.os.Build;

/**
 * 【描述】：AppOps 相关的版本判断
 */
public final class VersionCompat {

    /**
     * AppOpsManager exists from Android 4.4 on.
     */
    public static boolean isAppOpsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * From Android 6 on, a permission guarded by an app op is granted only when the op allows it.
     */
    public static boolean isAppOpsCheckRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
