package com.draronex.diagnostic.fwcom.wifi;

import android.content.Context;

/**
 * The app's Wi-Fi helper: the system Wi-Fi service (wifi), the scanner built on it, and the state
 * of the current connection attempt, which WifiConnectTask reports to connectStateListener.
 */
public final class WifiManager {

    public enum WifiConnectState {
        CONNECTED,
        CONNECTFAIL,
        PASSERROR
    }

    public interface ConnectStateListener {
        void onConnectState(WifiConnectState state);
    }

    /**
     * Maps a security type (the index) to the case of the network configuration to build: 1 open,
     * 2 and 3 SSID only, 4 WPA (TKIP, hidden SSID), 5 WPA2 (RSN, TKIP and CCMP).
     */
    public static final class WifiSecurityMap {
        public static final int[] securityTypes = {0, 1, 2, 3, 4, 5};
    }

    public final Context context;
    public final android.net.wifi.WifiManager wifi;
    public WifiScanner wifiScanner;
    public volatile ConnectStateListener connectStateListener;
    // when the current attempt started, in ms
    public volatile long connectStartTime;

    public WifiManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.wifi = (android.net.wifi.WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }
}
