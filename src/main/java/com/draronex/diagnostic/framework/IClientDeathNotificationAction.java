package com.draronex.diagnostic.framework;

/**
 * Told the id of a client whose binder has died.
 */
public interface IClientDeathNotificationAction {
    void onClientDeath(long clientId);
}
