/*
 * Tracks connectivity through a ConnectivityManager.NetworkCallback, which takes effect only once
 * registered with a ConnectivityManager. Its callbacks write the online flag into the SessionState
 * this manager owns, then notify the registered listeners. The listener list is guarded by its own
 * monitor. Notification runs over a copy, so listeners may add or remove themselves while being
 * called. An exception from one listener is swallowed, so the rest are still called.
 */
package com.draronex.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.draronex.diagnostic.fwcom.net.INetworkStateListener;
import com.draronex.settings.model.UserProfile;
import com.draronex.settings.model.X2.UIProfile;

import java.util.ArrayList;
import java.util.Timer;

public final class NetworkStateManager {
    public String cachedName;
    public Context context;
    public long lastUpdateTime;
    public ArrayList<INetworkStateListener> listeners;
    public Timer timer;
    public SessionState state;
    public ClientConfig clientConfig;
    public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public final void onAvailable(Network network) {
            // The flag is set before notifying, so listeners that read the state see the new
            // value.
            state.networkOnline = true;
            for (INetworkStateListener listener : snapshotListeners()) {
                try {
                    listener.onNetworkStateChanged(true);
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public final void onLost(Network network) {
            state.networkOnline = false;
            for (INetworkStateListener listener : snapshotListeners()) {
                try {
                    listener.onNetworkStateChanged(false);
                } catch (Exception ex) {
                }
            }
        }
    };

    public NetworkStateManager(Context context) {
        this.context = context;
        this.state = new SessionState();
        // The same SessionState instance is handed to the ClientConfig, so both see the same
        // flags.
        this.clientConfig = new ClientConfig(this.state);
        this.listeners = new ArrayList<>();
    }

    /**
     * Copies under the lock so iteration does not hold it while listener code runs.
     */
    private ArrayList<INetworkStateListener> snapshotListeners() {
        synchronized (this.listeners) {
            return new ArrayList<>(this.listeners);
        }
    }

    public final UIProfile getUiProfile() {
        // Requires state.appInfo to be set first; the same holds for getUserProfile.
        return this.state.appInfo.getUiProfile();
    }

    public final UserProfile getUserProfile() {
        return this.state.appInfo.getUserProfile();
    }

    /**
     * Null is ignored and a listener already present is not added twice.
     */
    public final void addNetworkListener(INetworkStateListener listener) {
        synchronized (this.listeners) {
            if (listener != null) {
                if (!this.listeners.contains(listener)) {
                    this.listeners.add(listener);
                }
            }
        }
    }

    public final void removeNetworkListener(INetworkStateListener listener) {
        synchronized (this.listeners) {
            if (listener != null) {
                if (this.listeners.contains(listener)) {
                    this.listeners.remove(listener);
                }
            }
        }
    }
}
