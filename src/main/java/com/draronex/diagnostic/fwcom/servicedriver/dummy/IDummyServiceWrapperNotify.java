/*
 * Callbacks reporting that a DummyServiceWrapper has become bound or unbound.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import app.dummy.DummyServiceWrapper;

public interface IDummyServiceWrapperNotify {
    void onDummyServiceBound(DummyServiceWrapper wrapper);
    void onDummyServiceUnbound(DummyServiceWrapper wrapper);
}
