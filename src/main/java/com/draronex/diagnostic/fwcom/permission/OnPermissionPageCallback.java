package com.draronex.diagnostic.fwcom.permission;

/**
 * 【描述】：In App 运行时权限申请回调接口
 */
public interface OnPermissionPageCallback {

    /**
     * 权限申请成功回调
     */
    void onGranted();


    /**
     * 权限申请失败回调
     */
    default void onDenied() {

    }
}
