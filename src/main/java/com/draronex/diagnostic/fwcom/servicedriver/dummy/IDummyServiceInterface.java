package com.draronex.diagnostic.fwcom.servicedriver.dummy;

/**
 * In-process service: clients register with their callback, invoke methods by name and
 * unregister.
 */
public interface IDummyServiceInterface {

    boolean register(long clientId, String name, IDummyClientInterface client);

    void unregister(long clientId);

    boolean invoke(long clientId, String method, Object argument, String extra);
}
