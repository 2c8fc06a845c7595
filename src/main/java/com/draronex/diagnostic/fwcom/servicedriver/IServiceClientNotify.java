/*
 * Declares the callbacks a service client's listener receives on connection, on disconnection and
 * for each result. Every callback passes the ServiceClientBase that raised it, so one listener can
 * serve several clients.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;

import app.service.client.ServiceClientBase;

public interface IServiceClientNotify {
    /**
     * 客户端连接到服务程序时回调
     */
    void onServiceConnected(
            ServiceClientBase<?, ?> serviceClient);

    /**
     * 客户端从服务程序断开时回调
     */
    void onServiceDisconnected(
            ServiceClientBase<?, ?> serviceClient);

    /**
     * 客户端获得从服务程序返回的结果时回调
     */
    void onServiceResult(
            ServiceClientBase<?, ?> serviceClient,
            ServiceInvokeNotification notification);
}
