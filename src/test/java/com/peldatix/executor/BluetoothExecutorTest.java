package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.bt.BluetoothUtils;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.model.VciDevice;
import com.peldatix.executor.WebApp.Web;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.vci.LegacyVciDetector;
import engine.Vci;

/**
 * Bluetooth jobs of the web UI: getBondedDevices, scanBluetooths (devices named as a bound VCI)
 * and stopScanBluetooths, startDetectImmediately (switching to another VCI of the user, and
 * connecting to it: the VCI stand-in paired over Bluetooth).
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExecutorTest {

	/** The app, started for each test. */
	@Rule
	public final WebApp app = new WebApp();
	private BluetoothAdapter adapter;

	@Before
	public void start() throws Exception {
		// The adapter the app reads (once per process) being this test's, where the VCI pairs.
		adapter = BluetoothUtils.mAdapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}

	@After
	public void unpair() {
		// The adapter outlives the test that paired devices with it.
		shadowOf(adapter).setBondedDevices(new HashSet<>());
		Vci.unplug();
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void getBondedDevicesListsPairedDevices() throws Exception {
		Set<BluetoothDevice> bonded = new HashSet<>();
		bonded.add(device("00:11:22:33:44:55", "986690000001"));
		shadowOf(adapter).setBondedDevices(bonded);
		assertEquals("{\"code\":0,\"data\":[{\"address\":\"00:11:22:33:44:55\",\"isbind\":false,\"name\":\"986690000001\"}]}",
				app.run("getBondedDevices", new JSONArray()).answer());
	}

	@Test
	public void getBondedDevicesAnswersTwoWhenBluetoothIsOff() throws Exception {
		shadowOf(adapter).setEnabled(false);
		assertEquals("{\"code\":2}", app.run("getBondedDevices", new JSONArray()).answer());
	}

	@Test
	public void scanBluetoothsAnswersTheBoundVciFound() throws Exception {
		VciDevice vci = new VciDevice();
		vci.setSerialNo("986690000002");
		BaseApplicationPlugin.draroNexContext.settings.state.devices = new VciDevice[] {vci};
		Web answers = app.run("scanBluetooths", new JSONArray().put(new JSONObject().put("timeout", 5000)));
		for (int i = 0; i < 200 && !adapter.isDiscovering(); i++) Thread.sleep(25);
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:66", "986690000002"));
		RuntimeEnvironment.getApplication().sendBroadcast(found);
		assertEquals("{\"code\":0,\"data\":[{\"address\":\"00:11:22:33:44:66\",\"isbind\":false,\"name\":\"986690000002\"}]}", answers.answer());
	}

	@Test
	public void stopScanBluetoothsEndsTheScanWithWhatItFound() throws Exception {
		VciDevice vci = new VciDevice();
		vci.setSerialNo("986690000002");
		BaseApplicationPlugin.draroNexContext.settings.state.devices = new VciDevice[] {vci};
		Web answers = app.run("scanBluetooths", new JSONArray().put(new JSONObject().put("timeout", 60000)));
		for (int i = 0; i < 200 && !adapter.isDiscovering(); i++) Thread.sleep(25);
		app.run("stopScanBluetooths", new JSONArray());
		assertEquals("{\"code\":0,\"data\":[]}", answers.answer());
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void startDetectImmediatelySwitchesToAVciOfTheUser() throws Exception {
		// The user's VCIs as the online profile stores them (without the cloud there is none).
		assertTrue(AdasProfileStore.saveProfile(ApplicationProfile.fromJSON("{\"userProfile\":{\"vciSerialNos\":["
				+ "{\"serialNo\":\"986690000001\",\"clientID\":\"client-1\"},{\"serialNo\":\"986690000002\",\"clientID\":\"client-2\"}]}}")));
		Set<BluetoothDevice> bonded = new HashSet<>();
		bonded.add(device("00:11:22:33:44:66", "986690000002"));
		shadowOf(adapter).setBondedDevices(bonded);
		String refused = app.run("startDetectImmediately", new JSONArray().put(new JSONObject().put("serialNo", "986690000009"))).answer();
		assertTrue(refused, refused.contains("\"result\":false"));
		assertEquals("986690000001", DeviceInfo.getSerialNo(RuntimeEnvironment.getApplication()));
		String switched = app.run("startDetectImmediately", new JSONArray().put(new JSONObject().put("serialNo", "986690000002"))).answer();
		assertTrue(switched, switched.contains("\"result\":true"));
		assertEquals("986690000002", DeviceInfo.getSerialNo(RuntimeEnvironment.getApplication()));
		assertEquals("client-2", DeviceInfo.getDeviceID(RuntimeEnvironment.getApplication()));
		assertEquals("986690000001", BaseApplicationPlugin.manualDisLastSerialNo);

		// Once the detection has tried the other device, back to the user's VCI (the stand-in,
		// paired): the app connects to it over Bluetooth.
		LegacyVciDetector detector = BaseApplicationPlugin.draroNexContext.vciDetector;
		for (int i = 0; i < 800 && (detector.btChannel == null || detector.detecting.get()); i++) Thread.sleep(25);
		Vci.pairBluetooth();
		switched = app.run("startDetectImmediately", new JSONArray().put(new JSONObject().put("serialNo", "986690000001"))).answer();
		assertTrue(switched, switched.contains("\"result\":true"));
		JSONObject channel = new JSONObject(app.events.await("\"channelType\":1"));
		assertEquals("EVENT_CHANNEL_PROTOCOL", channel.getString("code"));
		assertEquals("986690000001", channel.getJSONObject("data").getString("serialNo"));
	}
}
