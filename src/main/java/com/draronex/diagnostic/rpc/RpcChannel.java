package com.draronex.diagnostic.rpc;

/**
 * A named route of a channel provider; messages read on it go to its listener.
 */
public final class RpcChannel {

    public interface Listener {
    }

    public final String name;
    public final String provider;
    public Listener listener;

    public RpcChannel(String name, String provider) {
        this.name = name;
        this.provider = provider;
    }
}
