/*
 * Adapts four callback interfaces onto a VehicleDbHandlerContext: each call goes straight to one
 * method of the context passed with it, and no state is kept, so one instance can serve many
 * contexts.
 */
package app.bridge;

import app.vin.VehicleDbHandlerContext;

import events.ActivationListener;
import events.DeactivationListener;
import app.channel.EventListener;
import app.channel.EventSource;

/**
 * Forwards each callback to the matching method of the given
 * {@link VehicleDbHandlerContext}.
 */
public final class CallbackForwarder implements EventListener, EventSource, ActivationListener, DeactivationListener {
    @Override
    public void onEvent(VehicleDbHandlerContext context, Object item) {
        context.dispatch(item);
    }

    @Override
    public void handleEvent(VehicleDbHandlerContext context, Object state) {
        // The state goes to handleWrite, not to dispatch as in onEvent.
        context.handleWrite(state);
    }

    @Override
    public void activate(VehicleDbHandlerContext context) {
        context.activate();
    }

    @Override
    public void deactivate(VehicleDbHandlerContext context) {
        context.deactivate();
    }
}
