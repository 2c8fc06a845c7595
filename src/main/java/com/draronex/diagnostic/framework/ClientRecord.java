/*
 * Holds one registered client: its id, client object, caller data, notifier and queued
 * notifications.
 */
package com.draronex.diagnostic.framework;

public class ClientRecord<TClient> {

    public long clientId;
    public TClient client;
    public Object userData;

    public ServiceNotifyHandler notifier;

    public DelayedServiceInvokeNotification resource;

}
