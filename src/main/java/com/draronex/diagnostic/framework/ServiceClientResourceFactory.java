/*
 * Builds a client's resource by looking up its id in the settings cache and wrapping the
 * InterfaceClientRecord found there in a ServiceNotifyHandler, which starts its delivery loop as
 * soon as it is constructed.
 */
package com.draronex.diagnostic.framework;

import app.quaretro.DummyServiceBase;

/**
 * service client resource factory <br/>
 * 服务从此处能获得客户端资源（主要是针对AIDL的调用而言）
 */
public final class ServiceClientResourceFactory extends DummyServiceBase {

    public DiagnosticSettings settings;

    public ServiceClientResourceFactory(DiagnosticSettings settings) {
        super(1);
        this.settings = settings;
    }

    @Override
    public final IClientResource createResource(long clientId) {
        // The cast requires the cached object to be an InterfaceClientRecord; anything else throws
        // ClassCastException.
        InterfaceClientRecord clientRecord = (InterfaceClientRecord) settings.getCachedObject(clientId);
        return new ServiceNotifyHandler(clientRecord);
    }
}
