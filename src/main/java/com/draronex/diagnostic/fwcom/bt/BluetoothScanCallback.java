package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * 【描述】：蓝牙扫描回调接口
 */
public interface BluetoothScanCallback {
    /**
     * 当找到设备时调用
     *
     * @param device   蓝牙设备
     * @param devices 蓝牙设备列表
     */
    void onDeviceFound(BluetoothDevice device, List<Object> devices);

    /**
     * 当扫描完成时调用
     *
     * @param devices 蓝牙设备列表
     */
    void onScanFinished(List<Object> devices);

    /**
     * 当扫描失败时调用
     *
     * @param errorCode 错误码
     * @param errorMsg  错误信息
     */
    void onScanFailed(int errorCode, String errorMsg);
}
