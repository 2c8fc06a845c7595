package com.draronex.diagnostic.fwcom.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follows one connection attempt of a WifiManager: reports CONNECTED once the network is joined
 * and has an address, PASSERROR when authentication fails, and CONNECTFAIL when neither happened
 * within TIMEOUT ms of connectStartTime.
 */
public final class WifiConnectTask implements Runnable {

    public static final long TIMEOUT = 30000;
    private static final long POLL_INTERVAL = 500;

    public final WifiManager manager;
    private final AtomicBoolean passwordError = new AtomicBoolean(false);

    public WifiConnectTask(WifiManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int error = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                if (error == android.net.wifi.WifiManager.ERROR_AUTHENTICATING) {
                    passwordError.set(true);
                }
            }
        };
        manager.context.registerReceiver(receiver, new IntentFilter(android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        WifiManager.WifiConnectState state = WifiManager.WifiConnectState.CONNECTFAIL;
        try {
            while (System.currentTimeMillis() - manager.connectStartTime < TIMEOUT) {
                if (passwordError.get()) {
                    state = WifiManager.WifiConnectState.PASSERROR;
                    break;
                }
                WifiInfo info = manager.wifi.getConnectionInfo();
                if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED && info.getIpAddress() != 0) {
                    state = WifiManager.WifiConnectState.CONNECTED;
                    break;
                }
                Thread.sleep(POLL_INTERVAL);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            manager.context.unregisterReceiver(receiver);
        }
        WifiManager.ConnectStateListener listener = manager.connectStateListener;
        if (listener != null) {
            listener.onConnectState(state);
        }
    }
}
