package com.draronex.diagnostic.fwcom.permission;

import android.os.Build;

/**
 * 【描述】：系统版本判断
 */
public final class SdkLevel {

    public static boolean isAndroid9() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAndroid13() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
