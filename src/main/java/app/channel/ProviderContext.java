package app.channel;

/**
 * Environment a ChannelProvider is created in.
 */
public interface ProviderContext {
}
