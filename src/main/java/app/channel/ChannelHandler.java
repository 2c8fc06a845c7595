package app.channel;

import events.ActivationListener;
import events.DeactivationListener;

/**
 * A handler of a channel pipeline (see VehicleDbHandlerContext): told of activation and
 * deactivation.
 */
public interface ChannelHandler extends ActivationListener, DeactivationListener {
}
