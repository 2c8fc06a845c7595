package com.draronex.diagnostic.framework;

/**
 * the client record for all AIDL supported clients.
 */
public final class InterfaceClientRecord extends ClientRecord<IClientInterface> {

    // the service the client is registered with
    public ServiceImplBase service;

}
