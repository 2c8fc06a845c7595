package app.channel;

import app.vin.VehicleDbHandlerContext;

/**
 * Inbound handler: gets what was read from the channel, from head to tail.
 */
public interface EventListener extends ChannelHandler {

    void onEvent(VehicleDbHandlerContext context, Object message);
}
