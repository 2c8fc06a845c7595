package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;

/**
 * Turns the JSON text of a service notification into its notification object.
 */
public interface IServiceInvokeNotificationConverter<TData extends ServiceInvokeNotification> {

    TData convertFromJSON(String json);
}
