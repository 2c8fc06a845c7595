package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.draronex.diagnostic.fwcom.bt.BluetoothUtils;
import com.draronex.settings.model.VciDevice;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Bluetooth jobs of the web UI: getBondedDevices, scanBluetooths (devices named as a bound VCI). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExecutorTest {

	private final List<String> events = new CopyOnWriteArrayList<>();
	private DiagnosticApplicationPlugin plugin;
	private MainActivity activity;
	private BluetoothAdapter adapter;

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
		// The adapter the app holds (BluetoothUtils keeps it from its first use).
		adapter = BluetoothUtils.mAdapter;
		shadowOf(adapter).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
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
		for (int i = 0; i < 200; i++) {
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
				answer(run("getBondedDevices", new JSONArray())));
	}

	@Test
	public void getBondedDevicesAnswersTwoWhenBluetoothIsOff() throws Exception {
		shadowOf(adapter).setEnabled(false);
		assertEquals("{\"code\":2}", answer(run("getBondedDevices", new JSONArray())));
	}

	@Test
	public void scanBluetoothsAnswersTheBoundVciFound() throws Exception {
		for (int i = 0; i < 2400 && BaseApplicationPlugin.draroNexContext == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		VciDevice vci = new VciDevice();
		vci.setSerialNo("986690000002");
		BaseApplicationPlugin.draroNexContext.settings.state.devices = new VciDevice[] {vci};
		List<String> answers = run("scanBluetooths", new JSONArray().put(new JSONObject().put("timeout", 5)));
		for (int i = 0; i < 200 && !adapter.isDiscovering(); i++) Thread.sleep(25);
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:66", "986690000002"));
		RuntimeEnvironment.getApplication().sendBroadcast(found);
		assertEquals("{\"code\":0,\"data\":[{\"address\":\"00:11:22:33:44:66\",\"isbind\":false,\"name\":\"986690000002\"}]}", answer(answers));
	}
}
