/*
 * Drives Wi-Fi from Cordova calls. The public methods queue work through submitInThreadPool, and
 * the static From methods run the private steps that open scanning, switch the radio, connect to a
 * network or close scanning. A WifiManager and a WifiScanner are created lazily and kept until
 * releaseResources clears them; the scanner comes from the manager under its lock, so one manager
 * yields one scanner. Open registers a receiver and notify thread only when the scanner is not
 * running, and close undoes exactly that. Results go out through retGlobalResult as WIFI_STATE and
 * WIFI_CONNECT_STATE.
 */
package com.peldatix.executor;

import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.fwcom.wifi.WifiConnectTask;
import com.draronex.diagnostic.fwcom.wifi.WifiManager;
import com.draronex.diagnostic.fwcom.wifi.WifiManager.WifiSecurityMap;
import com.draronex.diagnostic.fwcom.wifi.WifiScanner;

import netutils.CommandMapper;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

public class WiFiManagerExecutor extends ActionExecutor {

    /**
     * Created by whichever of open, connect or set-state runs first. All three share it, and it
     * lives until releaseResources.
     */
    private WifiManager wifiManager;
    /**
     * Cached copy of wifiManager.wifiScanner; it is null before the first open and after
     * releaseResources.
     */
    private WifiScanner wifiScanner;

    public WiFiManagerExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    /**
     * Ignores args and queues a WiFiManagerSelectorTask built with 1, while openWifiSystem uses
     * the same task class with 0.
     */
    public void closeWifiSystem(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(callbackContext, new WiFiManagerSelectorTask(this, 1));
    }

    /**
     * Passes args on to a WiFiManagerArrayTask built with 1; setWifiState uses the same task class
     * with 0.
     */
    public void connectWifi(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, new WiFiManagerArrayTask(this, args, 1));
    }

    public void openWifiSystem(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, new WiFiManagerSelectorTask(this, 0));
    }

    /**
     * Drops the references, so the next open or connect builds a new WifiManager and scanner.
     * Unregistering the scan receiver and stopping its thread is done by calling doCloseWifiSystem
     * first.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
        // Must run before the fields are nulled. doCloseWifiSystem reads wifiScanner, so with the
        // order swapped it would return at its null check and leave the receiver registered and
        // the thread alive.
        doCloseWifiSystem();
        if (wifiManager != null) {
            wifiManager = null;
        }
        if (wifiScanner != null) {
            wifiScanner = null;
        }
    }

    public void setWifiState(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, new WiFiManagerArrayTask(this, args, 0));
    }

    private void doCloseWifiSystem() {
        // Reads the field once into a local, so the null check and the later use refer to the same
        // scanner.
        WifiScanner scanner = wifiScanner;
        if (scanner == null) {
            return;
        }
        // 注销WiFi扫描监听器并停止通知线程
        synchronized (scanner) {
            // Runs under the same scanner lock as doOpenWifiSystem, so open and close cannot
            // interleave. The running flag makes a second close do nothing.
            if (scanner.running) {
                scanner.running = false;
                WifiScanner.ScanReceiver receiver = scanner.receiver;
                if (receiver != null) {
                    scanner.context.unregisterReceiver(receiver);
                    scanner.receiver = null;
                }
                // quitSafely lets messages already due on the notify thread finish before its
                // looper stops. Nulling the thread and handler lets the next open create fresh
                // ones.
                scanner.notifyThread.quitSafely();
                scanner.notifyThread = null;
                scanner.handler = null;
            }
        }
    }

    private void doConnectWifi(JSONArray args) {
        // A missing or null first entry leaves ssid empty. A JSONException is printed and also
        // leaves it empty.
        String ssid = "";
        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                ssid = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The password at index 1 follows the same rules. An empty password enables the
        // saved-network lookup below and picks the no-password security type.
        String password = "";
        try {
            if (args != null && !args.isNull(1) && 1 < args.length()) {
                password = args.getString(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (wifiManager == null) {
            wifiManager = new WifiManager(AppContext.getContext());
        }
        WifiManager mgr = wifiManager;
        // A new listener is installed for every connect attempt. It maps CONNECTED to 0,
        // CONNECTFAIL to 1, PASSERROR to 2, and any other state stays -1.
        mgr.connectStateListener = state -> {
            int result = -1;
            if (state == WifiManager.WifiConnectState.CONNECTED) {
                result = 0;
            } else if (state == WifiManager.WifiConnectState.CONNECTFAIL) {
                result = 1;
            } else if (state == WifiManager.WifiConnectState.PASSERROR) {
                result = 2;
            }
            // Reports once; the reset that follows means later state changes reach no listener
            // until the next connect installs one.
            retGlobalResult("WIFI_CONNECT_STATE", result);
            // 重置listener
            mgr.connectStateListener = null;
        };
        // Reuse applies only with an empty password. A saved network whose SSID, with its quotes
        // stripped, equals ssid is enabled directly, so "Home" matches the stored "\"Home\"". If
        // getConfiguredNetworks returns null, or nothing matches, a new configuration is built
        // instead.
        List<WifiConfiguration> configuredNetworks = mgr.wifi.getConfiguredNetworks();
        if (TextUtils.isEmpty(password) && configuredNetworks != null) {
            WifiConfiguration contain = null;
            for (WifiConfiguration configuration : configuredNetworks) {
                if (configuration.SSID.replace("\"", "").equals(ssid)) {
                    contain = configuration;
                    break;
                }
            }
            if (contain != null) {
                // enableNetwork with true disables the other saved networks so this one is
                // attempted. connectStartTime is stamped on the shared manager before the
                // WifiConnectTask thread starts with that manager.
                mgr.wifi.enableNetwork(contain.networkId, true);
                mgr.connectStartTime = System.currentTimeMillis();
                final Thread connectThread = new Thread(new WifiConnectTask(mgr));
                connectThread.start();
                // Returning here skips building a configuration, so the saved network keeps its
                // stored settings.
                return;
            }
        }
        // 1 is used without a password and 5 with one. Either value goes through
        // CommandMapper.toSecurityType and WifiSecurityMap.securityTypes to choose the case below.
        int securityType = 1;
        if (!TextUtils.isEmpty(password)) {
            securityType = 5;
        }

        // All five bit sets are cleared so the chosen case starts from nothing. The SSID is then
        // wrapped in double quotes, the same quoted form the saved-network lookup strips.
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.allowedAuthAlgorithms.clear();
        configuration.allowedGroupCiphers.clear();
        configuration.allowedKeyManagement.clear();
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedProtocols.clear();
        // 指定对应的SSID
        configuration.SSID = "\"" + ssid + "\"";

        // Cases 2 and 3 leave the configuration with only its quoted SSID and cleared bit sets.
        switch (WifiSecurityMap.securityTypes[CommandMapper.toSecurityType(securityType)]) {
            case 1:
                // 不需要密码的场景
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            // Marks the network hidden and allows WPA with TKIP only, whereas case 5 uses RSN with
            // both TKIP and CCMP and leaves hiddenSSID unset.
            case 4:
                configuration.preSharedKey = "\""
                        + password + "\"";
                configuration.hiddenSSID = true;
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                configuration.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.TKIP);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                configuration.status = WifiConfiguration.Status.ENABLED;
                break;
            case 5:
                // 以WPA加密的场景
                configuration.preSharedKey = "\""
                        + password + "\"";

                // Both TKIP and CCMP are allowed, as group and as pairwise ciphers.
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                configuration.status = WifiConfiguration.Status.ENABLED;
                break;
            case 3:
                break;
            case 2:
                break;
            default:
                configuration = null;
                break;
        }
        // addNetwork returns the new network id, which enableNetwork then selects with the others
        // disabled. The connect thread starts as in the saved-network path.
        int netId = mgr.wifi.addNetwork(configuration);
        mgr.wifi.enableNetwork(netId, true);

        // 开始连接开启线程去获取连接状况
        mgr.connectStartTime = System.currentTimeMillis();
        final Thread connectThread = new Thread(new WifiConnectTask(mgr));
        connectThread.start();
    }

    private void doOpenWifiSystem() {
        // Creating the manager here as well lets open work whether or not connect or set-state ran
        // first.
        if (wifiManager == null) {
            wifiManager = new WifiManager(AppContext.getContext());
        }
        if (wifiScanner == null) {
            WifiManager mgr = wifiManager;
            WifiScanner scanner;
            // Locking the manager means two racing opens still create mgr.wifiScanner once and
            // share it.
            synchronized (mgr) {
                if (mgr.wifiScanner == null) {
                    mgr.wifiScanner = new WifiScanner(mgr.context, mgr.wifi);
                }
                scanner = mgr.wifiScanner;
            }
            wifiScanner = scanner;
        }
        // Set on every open, even when scanning is already running, so the scanner always holds
        // the plugin from the latest open.
        wifiScanner.plugin = getPlugin();
        // 注册WiFi扫描监听器
        WifiScanner scanner = wifiScanner;
        synchronized (scanner) {
            // Registration happens only when the scanner is not running, so repeated opens do not
            // register a second receiver or start a second thread.
            if (!scanner.running) {
                scanner.running = true;
                // A HandlerThread must be started before getLooper yields its looper, which is why
                // start comes before the NotifyHandler is built.
                scanner.notifyThread = new HandlerThread("WifiScannerNotifyThread");
                scanner.notifyThread.start();
                scanner.handler = scanner.new NotifyHandler(scanner.notifyThread.getLooper());
                IntentFilter filter = new IntentFilter();
                // Listens for Wi-Fi enable and disable changes and for finished scans. A scan
                // starts right away only if Wi-Fi is already on.
                filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                filter.addAction("android.net.wifi.SCAN_RESULTS");
                WifiScanner.ScanReceiver receiver = scanner.receiver = scanner.new ScanReceiver();
                scanner.context.registerReceiver(receiver, filter);
                if (scanner.wifi.isWifiEnabled()) {
                    scanner.wifi.startScan();
                }
            }
        }

        // Every open reports 3 when Wi-Fi is enabled and 1 when it is off, even if scanning was
        // already running.
        int returnValue = 3;
        boolean openWifi = wifiManager.wifi.isWifiEnabled();
        if (!openWifi) {
            returnValue = 1;
        }
        retGlobalResult("WIFI_STATE", returnValue);
    }

    private void doSetWifiState(JSONArray args) {
        // Only the exact string "1" enables Wi-Fi. "0", any other text, a missing or null
        // argument, or a parse failure all disable it.
        String state = "";
        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                state = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Lazily creates the manager, so the radio can be switched before any open or connect.
        if (wifiManager == null) {
            wifiManager = new WifiManager(AppContext.getContext());
        }
        WifiManager mgr = wifiManager;
        mgr.wifi.setWifiEnabled(TextUtils.equals(state, "1"));
    }

    /**
     * Runs doOpenWifiSystem on the calling thread; the other static entries below do the same for
     * their private method.
     */
    public static void openWifiSystemFrom(WiFiManagerExecutor executor) {
        executor.doOpenWifiSystem();
    }

    public static void setWifiStateFrom(WiFiManagerExecutor executor, JSONArray args) {
        executor.doSetWifiState(args);
    }

    public static void closeWifiSystemFrom(WiFiManagerExecutor executor) {
        executor.doCloseWifiSystem();
    }

    public static void connectWifiFrom(WiFiManagerExecutor executor, JSONArray args) {
        executor.doConnectWifi(args);
    }

}
