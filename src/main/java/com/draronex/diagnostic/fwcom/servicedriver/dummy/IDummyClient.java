package com.draronex.diagnostic.fwcom.servicedriver.dummy;

/**
 * A client of an in-process (dummy) service.
 */
public interface IDummyClient {

    long getId();

    String getName();

    String getNotifyAction();

    void serviceNotify(Object notification, String reserved);
}
