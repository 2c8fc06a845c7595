package com.draronex.diagnostic.fwcom.permission;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Method;

/**
 * 【描述】：上下文相关的工具
 */
public final class ContextUtils {

    /**
     * Unwraps ContextWrappers until an Activity is found; null when the context belongs to none.
     */
    public static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Reads the OP_GET_INSTALLED_APPS app op for this app. The op and checkOpNoThrow(int, int,
     * String) are not public API, so they are looked up by reflection; when that fails the op
     * cannot restrict the app and access counts as allowed.
     */
    public static boolean isInstalledAppsOpAllowed(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int op = AppOpsManager.class.getDeclaredField("OP_GET_INSTALLED_APPS").getInt(null);
            Method check = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int mode = (Integer) check.invoke(appOps, op, context.getApplicationInfo().uid, context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
}
