package netutils;

import android.util.Log;

import com.draronex.diagnostic.fwcom.communicate.ConnectionStatus;

import app.update.SessionManager;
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
     * A changed package config changes which local packages are shown, so the tree is reloaded.
     */
    public static final ConfigSyncHandler clientConfig = () -> SessionManager.refreshLocalPackage(null);

    public static final ConfigSyncHandler SUBSCRIPTION = () -> SessionManager.refreshLocalPackage(null);
}
