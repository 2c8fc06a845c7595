package com.draronex.diagnostic.framework;

/**
 * A resource owned by one registered client, keyed by the client's id.
 */
public interface IClientResource {
    long getClientId();

    void setClientId(long clientId);
}
