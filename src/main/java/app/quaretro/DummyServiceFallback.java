/*
 * Service with no behaviour: the no-argument base constructor gives it the shared client registry
 * as store, it handles no calls, creates no resources and does nothing in any hook.
 */
package app.quaretro;

import android.content.Context;

import app.dummy.DummyClientRegistry;

import com.draronex.diagnostic.framework.IClientResource;

public final class DummyServiceFallback extends DummyServiceBase {

    /**
     * The context is ignored.
     */
    public DummyServiceFallback(Context context) {
    }

    @Override
    public boolean dispatch(DummyClientRegistry entry, String method, Object argument) {
        return false;
    }

    @Override
    public IClientResource createResource(long clientId) {
        return null;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onClientRegistered(DummyClientRegistry entry) {
    }

    @Override
    public void onClientUnregistered(DummyClientRegistry entry) {
    }

    @Override
    public void onDeactivate() {
    }
}
