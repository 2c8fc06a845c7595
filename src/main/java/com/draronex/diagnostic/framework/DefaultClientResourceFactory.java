/*
 * Gives each client id that asks for a resource a new DelayedServiceInvokeNotification, so no two
 * calls share one resource.
 */
package com.draronex.diagnostic.framework;

import app.quaretro.DummyServiceBase;

/**
 * default client resource factory
 */
public final class DefaultClientResourceFactory extends DummyServiceBase {

    public DefaultClientResourceFactory() {
        super(1);
    }

    @Override
    public final IClientResource createResource(long clientId) {

        return new DelayedServiceInvokeNotification(clientId);
    }
}
