package app.channel;

import app.vin.VehicleDbHandlerContext;

/**
 * Outbound handler: gets what is written to the channel, from tail to head.
 */
public interface EventSource extends ChannelHandler {

    void handleEvent(VehicleDbHandlerContext context, Object message);
}
