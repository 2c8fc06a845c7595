/*
 * Callback told whether the network is now connected or not.
 */
package com.draronex.diagnostic.fwcom.net;

/**
 * 【描述】：网络状态监听接口
 */
public interface INetworkStateListener {
    void onNetworkStateChanged(boolean connected);
}
