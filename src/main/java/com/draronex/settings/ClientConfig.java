package com.draronex.settings;

/**
 * The client's own mode: offline while the session has no network.
 */
public final class ClientConfig {
    public final SessionState state;

    public ClientConfig(SessionState state) {
        this.state = state;
    }

    public boolean isOfflineMode() {
        return state == null || !state.isNetworkReady();
    }
}
