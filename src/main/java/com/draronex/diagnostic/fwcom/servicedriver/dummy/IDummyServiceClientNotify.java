/*
 * Callback contract for a DummyServiceClient. It delivers each service result notification and
 * reports when the connection is made and when it is lost.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import app.dummy.DummyServiceClient;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;

public interface IDummyServiceClientNotify {
    void onDummyServiceResult(DummyServiceClient client, ServiceInvokeNotification notification);
    void onDummyServiceConnected(DummyServiceClient client);
    void onDummyServiceDisconnected(DummyServiceClient client);
}
