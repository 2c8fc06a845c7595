package com.draronex.diagnostic.fwcom.permission;

import java.util.List;

/**
 * 【描述】：In App 运行时权限申请回调接口。OnPermissionCallback
 */
public interface OnPermissionCallback {

    /**
     * 权限申请成功回调
     * @param permissions 已授予的权限
     * @param all  是否全部授予。false:表示部分授权成功
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * 权限申请失败回调
     * @param permissions 已拒绝的权限
     * @param never  是否勾选不再提示
     */
    default void onDenied(List<String> permissions, boolean never){

    }
}
