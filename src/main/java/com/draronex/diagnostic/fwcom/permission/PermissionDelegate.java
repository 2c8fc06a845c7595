package com.draronex.diagnostic.fwcom.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 【描述】：权限委托的钩子
 */
public interface PermissionDelegate {

    /**
     * 获取申请权限的意图
     * @param context 上下文
     * @param permission 权限名
     * @return 意图
     */
    Intent getPermissionSettingIntent(Context context, String permission);

    /**
     * 判断授权结果是否正确
     * @param context 上下文
     * @param permission 权限名
     * @param grantResult 授权结果
     */
    boolean recheckPermissionResult(Context context, String permission, boolean grantResult);

    /**
     * 是否属于不再询问的权限
     * @param activity 页面
     * @param permission 权限名
     */
    boolean isDoNotAskAgainPermission(Activity activity, String permission);
    // 判断权限是否已授予
    boolean isGrantedPermission(Context context, String permission);
}
