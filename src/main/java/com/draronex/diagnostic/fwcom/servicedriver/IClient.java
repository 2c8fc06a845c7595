package com.draronex.diagnostic.fwcom.servicedriver;

/**
 * A client of a bound service: its id, name and notify action, and the callback that gets the
 * service's notifications.
 */
public interface IClient<TData> {

    long getId();

    String getName();

    String getNotifyAction();

    void serviceNotify(TData data);
}
