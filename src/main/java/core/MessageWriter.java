package core;

import app.chain.HandlerChain;
import app.vin.VehicleDbHandlerContext;

import device.DeviceChannel;

/**
 * Handler list of a session. write passes a message to the first handler; each handler hands it
 * on with VehicleDbHandlerContext.proceed.
 */
public final class MessageWriter extends HandlerChain {

    public final DiagSession session;
    public final DeviceChannel channel;

    public MessageWriter(DiagSession session, DeviceChannel channel) {
        this.session = session;
        this.channel = channel;
    }

    public final void addHandler(Object handler) {
        add(handler);
    }

    public final void write(BaseMessage message) {
        new VehicleDbHandlerContext(session, this, channel).proceed(message);
    }
}
