package app.channel;

import java.util.HashMap;

/**
 * Provider of channel routes under one name ("vci" or "fs"); registerRoutes puts its named routes
 * into a table.
 */
public abstract class ChannelProvider {

    public final String provider;

    public ChannelProvider(String provider) {
        this.provider = provider;
    }

    public abstract void registerRoutes(HashMap routes);

    public abstract ChannelBase createRoute();
}
