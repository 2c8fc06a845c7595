/*
 * Declares the callbacks for a ServiceWrapper binding to or unbinding from its service channel.
 * Wildcard types let one listener accept wrappers of any parameter and notification type.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;

import java.io.Serializable;

import app.service.client.ServiceWrapper;

public interface IServiceWrapperNotify {
    /**
     * 当服务客户端已与服务程序通道完成绑定时回调，意味着服务已可用
     */
    void onServiceBund(
            ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> serviceWrapper);

    /**
     * 当服务客户端与服务程序通道解除绑定时回调，意味着服务不再可用
     */
    void onServiceUnbund(
            ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> serviceWrapper);
}
