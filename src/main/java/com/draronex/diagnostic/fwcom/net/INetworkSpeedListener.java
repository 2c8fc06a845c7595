/*
 * Callback that receives the current network speed, already formatted as a string.
 */
package com.draronex.diagnostic.fwcom.net;

/**
 * 【描述】：网络速度监听接口
 */
public interface INetworkSpeedListener {
    void onNetworkSpeedChanged(String netSpeed);
}
