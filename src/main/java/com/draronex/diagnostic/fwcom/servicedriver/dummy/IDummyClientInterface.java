package com.draronex.diagnostic.fwcom.servicedriver.dummy;

/**
 * Callback an in-process service notifies its registered client through.
 */
public interface IDummyClientInterface {

    void serviceNotify(Object notification, String reserved);
}
