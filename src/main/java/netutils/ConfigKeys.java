package netutils;

import android.util.Log;

import com.draronex.diagnostic.fwcom.communicate.ConnectionStatus;

import diag.log.DiagLog;
import handler.ConfigSyncHandler;

/**
 * Shared callback instances: the status a connection falls back to on resetStatus, and the
 * handlers the client config sync is given after login and after a subscription activation.
 */
public final class ConfigKeys {
    /**
     * Only logs; a connection with no listener of its own reports to nobody.
     */
    public static final ConnectionStatus DEFAULT_STATUS = (connected, error) ->
            Log.d("ConnectionStatus", "connected: " + connected + (error == null ? "" : ", " + error.getMessage()));

    /**
     * The local package tree is reloaded by the login that follows both syncs
     * (SessionManager.refreshLocalPackage), so these only record the change.
     */
    public static final ConfigSyncHandler clientConfig = () -> DiagLog.info("%s package config changed after login.", "ClientConfig");

    public static final ConfigSyncHandler SUBSCRIPTION = () -> DiagLog.info("%s package config changed after subscription activation.", "ClientConfig");
}
