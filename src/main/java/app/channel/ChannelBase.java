package app.channel;

/**
 * A route a ChannelProvider creates; its context is set when the route is opened.
 */
public abstract class ChannelBase {

    public ChannelContext context;
}
