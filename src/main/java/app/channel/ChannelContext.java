package app.channel;

import app.stream.StreamEndpoint;
import app.vin.VehicleDbHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State of one channel: the endpoint its bytes go to and the pipeline context that owns it. stop
 * ends the channel once and tells the pipeline.
 */
public class ChannelContext {

    public StreamEndpoint endpoint;
    public VehicleDbHandlerContext owner;
    public final AtomicBoolean running = new AtomicBoolean(false);

    public ChannelContext(StreamEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public final boolean isRunning() {
        return running.get();
    }

    public final void start() {
        if (running.compareAndSet(false, true) && owner != null) {
            owner.activate();
        }
    }

    public final void stop() {
        if (running.compareAndSet(true, false) && owner != null) {
            owner.deactivate();
        }
    }
}
