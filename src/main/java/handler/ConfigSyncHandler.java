package handler;

/**
 * Told by ClientConfigStorage.syncClientConfig when the local package config (client.cfg) was
 * replaced or cleared.
 */
public interface ConfigSyncHandler {
    void onPkgConfigChanged();
}
