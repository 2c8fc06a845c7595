package events;

import app.vin.VehicleDbHandlerContext;

/**
 * Told when the channel of a handler pipeline becomes inactive.
 */
public interface DeactivationListener {

    void deactivate(VehicleDbHandlerContext context);
}
