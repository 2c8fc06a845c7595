package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothDevice;

/**
 * 【描述】：蓝牙设备扫描回调接口
 */
public interface ScanCallback {
    /**
     * ble扫描到设备
     * @param device  蓝牙设备
     * @param rssi    信号强度
     * @param scanRecord 扫描记录
     */
    void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * ble扫描完成
     */
    void onSuccess();
}
