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

import java.net.InetAddress;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Wi-Fi jobs of the web UI: openWifiSystem (state + scan list), closeWifiSystem, setWifiState,
 * connectWifi.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiManagerExecutorTest {

	/** The app, started for each test. */
	@Rule
	public final WebApp app = new WebApp();
	private WifiManager wifi;

	@Before
	public void start() throws Exception {
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	@Test
	public void openWifiSystemReportsStateAndScanList() throws Exception {
		wifi.setWifiEnabled(true);
		ScanResult net = new ScanResult();
		net.SSID = "Garage";
		net.BSSID = "00:11:22:33:44:55";
		net.capabilities = "[WPA2-PSK-CCMP]";
		shadowOf(wifi).setScanResults(Collections.singletonList(net));
		app.run("openWifiSystem", new JSONArray());
		assertTrue(app.events.event("WIFI_STATE").contains("\"data\":3"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		String list = app.events.event("WIFI_SCAN_RESULT");
		assertTrue(list, list.contains("\"ssid\":\"Garage\"") && list.contains("\"secured\":true"));
	}

	@Test
	public void closeWifiSystemStopsTheScanReports() throws Exception {
		wifi.setWifiEnabled(true);
		app.run("openWifiSystem", new JSONArray());
		app.events.event("WIFI_STATE");
		Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scanned).isEmpty());
		app.run("closeWifiSystem", new JSONArray());
		for (int i = 0; i < 200 && !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scanned).isEmpty(); i++) Thread.sleep(25);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scanned).isEmpty());
	}

	@Test
	public void setWifiStateOnlyEnablesOnOne() throws Exception {
		wifi.setWifiEnabled(true);
		app.run("setWifiState", new JSONArray().put("0"));
		for (int i = 0; i < 100 && wifi.isWifiEnabled(); i++) Thread.sleep(20);
		assertFalse(wifi.isWifiEnabled());
		app.run("setWifiState", new JSONArray().put("1"));
		for (int i = 0; i < 100 && !wifi.isWifiEnabled(); i++) Thread.sleep(20);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void connectWifiAddsWpaNetworkAndReportsConnected() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf(wifi).setConnectionInfo(info);
		app.run("connectWifi", new JSONArray().put("Garage").put("secret"));
		assertTrue(app.events.event("WIFI_CONNECT_STATE").contains("\"data\":0"));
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
		app.run("connectWifi", new JSONArray().put("Home"));
		assertTrue(app.events.event("WIFI_CONNECT_STATE").contains("\"data\":0"));
		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertEquals(id, wifi.getConfiguredNetworks().get(0).networkId);
	}
}
