package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** Wi-Fi jobs of the web UI: openWifiSystem (state + scan list), setWifiState, connectWifi. */
@RunWith(RobolectricTestRunner.class)
public class WiFiManagerExecutorTest {

	private final List<String> events = new CopyOnWriteArrayList<>();
	private DiagnosticApplicationPlugin plugin;
	private MainActivity activity;
	private WifiManager wifi;

	@BeforeClass
	public static void noCloud() throws Exception {
		if (System.getProperty("draronex.server.url") == null) {
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				System.setProperty("draronex.server.url", "http://127.0.0.1:" + socket.getLocalPort());
			}
		}
	}

	/** The app started as MainActivityStartTest starts it; the web UI's event channel is captured. */
	@Before
	public void start() throws Exception {
		// A context left by an earlier test's app (the field is static) is not this app's.
		BaseApplicationPlugin.draroNexContext = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 400 && activity.getApplicationPlugin() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		plugin = activity.getApplicationPlugin();
		plugin.execute("initJavascriptContext", new JSONArray(), new CallbackContext("events", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				if (result.getMessage() != null) events.add(text(result));
			}
		});
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** Released as the app releases it on exit, so the next test starts a new app. */
	@After
	public void release() {
		activity.releaseResource();
	}

	private static String text(PluginResult result) {
		return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
	}

	/** The first event with this code the web UI got. */
	private String await(String code) throws Exception {
		for (int i = 0; i < 800; i++) {
			for (String e : events) if (e.contains("\"code\":\"" + code + "\"")) return e;
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		throw new AssertionError(code + " not sent; events: " + events);
	}

	/** Runs an action as the web UI calls it; the returned list gets the answers it is sent. */
	private List<String> run(String action, JSONArray args) throws Exception {
		List<String> answers = new CopyOnWriteArrayList<>();
		plugin.execute(action, args, new CallbackContext(action, null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) answers.add(text(result));
			}
		});
		return answers;
	}

	private String answer(List<String> answers) throws Exception {
		for (int i = 0; i < 200 && answers.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertFalse("no answer", answers.isEmpty());
		return answers.get(0);
	}

	@Test
	public void openWifiSystemReportsStateAndScanList() throws Exception {
		wifi.setWifiEnabled(true);
		ScanResult net = new ScanResult();
		net.SSID = "Garage";
		net.BSSID = "00:11:22:33:44:55";
		net.capabilities = "[WPA2-PSK-CCMP]";
		shadowOf(wifi).setScanResults(Collections.singletonList(net));
		run("openWifiSystem", new JSONArray());
		assertTrue(await("WIFI_STATE").contains("\"data\":3"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		String list = await("WIFI_SCAN_RESULT");
		assertTrue(list, list.contains("\"ssid\":\"Garage\"") && list.contains("\"secured\":true"));
	}

	@Test
	public void setWifiStateOnlyEnablesOnOne() throws Exception {
		wifi.setWifiEnabled(true);
		run("setWifiState", new JSONArray().put("0"));
		for (int i = 0; i < 100 && wifi.isWifiEnabled(); i++) Thread.sleep(20);
		assertFalse(wifi.isWifiEnabled());
		run("setWifiState", new JSONArray().put("1"));
		for (int i = 0; i < 100 && !wifi.isWifiEnabled(); i++) Thread.sleep(20);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void connectWifiAddsWpaNetworkAndReportsConnected() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf(wifi).setConnectionInfo(info);
		run("connectWifi", new JSONArray().put("Garage").put("secret"));
		assertTrue(await("WIFI_CONNECT_STATE").contains("\"data\":0"));
		WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"Garage\"", added.SSID);
		assertEquals("\"secret\"", added.preSharedKey);
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
	}

	@Test
	public void connectWifiWithoutPasswordUsesTheSavedNetwork() throws Exception {
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"Home\"";
		int id = wifi.addNetwork(saved);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.21"));
		shadowOf(wifi).setConnectionInfo(info);
		run("connectWifi", new JSONArray().put("Home"));
		assertTrue(await("WIFI_CONNECT_STATE").contains("\"data\":0"));
		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertEquals(id, wifi.getConfiguredNetworks().get(0).networkId);
	}
}
