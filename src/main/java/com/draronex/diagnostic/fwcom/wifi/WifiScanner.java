package com.draronex.diagnostic.fwcom.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.peldatix.DiagnosticApplicationPlugin;

import wifiscan.WifiScanItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports Wi-Fi state changes and scan results to the plugin. While running (see
 * WiFiManagerExecutor), receiver gets the system broadcasts and hands them to handler, which runs
 * on notifyThread; turning Wi-Fi on starts a scan.
 */
public final class WifiScanner {

    public interface IWifiScannerNotification {
        void onWifiStateChanged(int wifiState);

        void onWifiScanResult(List<WifiScanItem> wifiInfoList);
    }

    private static final int MSG_STATE = 1;
    private static final int MSG_SCAN = 2;

    public final Context context;
    public final android.net.wifi.WifiManager wifi;
    public DiagnosticApplicationPlugin plugin;
    public HandlerThread notifyThread;
    public NotifyHandler handler;
    public ScanReceiver receiver;
    public boolean running;

    public WifiScanner(Context context, android.net.wifi.WifiManager wifi) {
        this.context = context;
        this.wifi = wifi;
    }

    public final List<WifiScanItem> getScanItems() {
        List<WifiScanItem> items = new ArrayList<>();
        List<ScanResult> results = wifi.getScanResults();
        if (results == null) {
            return items;
        }
        for (ScanResult result : results) {
            // hidden networks have no name to show or join by
            if (TextUtils.isEmpty(result.SSID)) {
                continue;
            }
            WifiScanItem item = new WifiScanItem();
            item.ssid = result.SSID;
            item.bssid = result.BSSID;
            item.level = result.level;
            item.frequency = result.frequency;
            item.capabilities = result.capabilities;
            item.secured = result.capabilities != null
                    && (result.capabilities.contains("WPA") || result.capabilities.contains("WEP") || result.capabilities.contains("PSK"));
            items.add(item);
        }
        return items;
    }

    public final class NotifyHandler extends Handler {

        public NotifyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            IWifiScannerNotification target = plugin;
            if (target == null) {
                return;
            }
            switch (msg.what) {
                case MSG_STATE:
                    target.onWifiStateChanged(msg.arg1);
                    if (msg.arg1 == android.net.wifi.WifiManager.WIFI_STATE_ENABLED) {
                        wifi.startScan();
                    }
                    break;
                case MSG_SCAN:
                    target.onWifiScanResult(getScanItems());
                    break;
                default:
                    break;
            }
        }
    }

    public final class ScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Handler target = handler;
            if (target == null) {
                return;
            }
            String action = intent.getAction();
            if (android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE,
                        android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN);
                target.obtainMessage(MSG_STATE, state, 0).sendToTarget();
            } else if (android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                target.obtainMessage(MSG_SCAN).sendToTarget();
            }
        }
    }
}
