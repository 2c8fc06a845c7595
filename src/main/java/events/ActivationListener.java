package events;

import app.vin.VehicleDbHandlerContext;

/**
 * Told when the channel of a handler pipeline becomes active.
 */
public interface ActivationListener {

    void activate(VehicleDbHandlerContext context);
}
