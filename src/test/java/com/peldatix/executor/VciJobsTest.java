package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.draronex.diagnostic.fwcom.bt.BluetoothUtils;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.ralmezo.platform.MyExport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.storage.DiagnosisDirs;
import cloud.CloudServer;
import engine.Vci;

/**
 * The VCI jobs of the web UI (VCI info, VIN scan, self test, vehicle voltage, firmware upgrade)
 * through the plugin's actions, with the VCI stand-in paired over Bluetooth and a member logged in;
 * what the web UI receives follows from the VCI's own firmware version, vehicle VIN, battery
 * voltage and self-test items.
 */
@RunWith(RobolectricTestRunner.class)
public class VciJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final WebApp.Web events = new WebApp.Web();
	private CloudServer cloud;
	private ActionExecutorCenter center;
	private Vci vci;

	@Before
	public void start() throws Exception {
		if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
		cloud = WebApp.cloud(folder.newFolder("cloud").toPath());
		// What a fresh process has: no app of an earlier test running, a VCI of its own, and the
		// adapter the app reads once per process being this test's.
		if (BaseApplicationPlugin.draroNexContext != null) BaseApplicationPlugin.draroNexContext.stop();
		Vci.unplug();
		BluetoothUtils.mAdapter = BluetoothAdapter.getDefaultAdapter();
		Vci.pairBluetooth();
		vci = Vci.plugged();
		center = WebApp.boot(events);
		for (int i = 0; i < 600 && BaseApplicationPlugin.draroNexContext.getUserProfile() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertNotNull(BaseApplicationPlugin.draroNexContext.getUserProfile());
		// A member registers as the web UI does it (no package runs for nobody).
		call("sendCheckCodeV1", "[{\"Email\":\"tech@workshop.test\",\"Type\":\"1\"}]");
		String code = new String(Files.readAllBytes(cloud.getDataDir().resolve("outbox/checkcode_tech@workshop.test.txt")), StandardCharsets.UTF_8);
		call("memberRegister", "[{\"Email\":\"tech@workshop.test\",\"Password\":\"secret-1\",\"CheckCode\":\"" + code + "\"}]");
		assertNotNull(BaseApplicationPlugin.draroNexContext.getUserProfile().getUser());
	}

	/** The app exits as the plugin releases it (its VCI detection stops and closes the link). */
	@After
	public void stop() {
		BaseApplicationPlugin.draroNexContext.stop();
		BaseApplicationPlugin.draroNexContext = null;
		MyExport.closeComm(MyExport.COMM_TYPE_SOCKET);
		Vci.unplug();
		WebApp.closeWindows();
		cloud.stop();
		System.clearProperty(CloudServer.SERVER_URL_PROPERTY);
	}

	/** Runs an action as the web UI calls it and waits for its answer. */
	private void call(String action, String args) throws Exception {
		WebApp.Web answer = new WebApp.Web();
		center.execute(action, new JSONArray(args), answer);
		for (int i = 0; i < 300 && answer.messages.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(action + " gave no answer", !answer.messages.isEmpty());
	}

	/** The data of the n-th event with this code the web UI got (a VCI job takes seconds). */
	private Object await(String code, int n) throws Exception {
		for (int i = 0; i < 1200; i++) {
			int seen = 0;
			for (String message : events.messages) {
				JSONObject event = new JSONObject(message);
				if (event.getString("code").equals(code) && ++seen == n) return event.opt("data");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		throw new AssertionError(code + " not sent; events: " + events.messages);
	}

	@Test
	public void vciInfoReadsTheVcisFirmwareVersion() throws Exception {
		center.execute("getVCIInfo", new JSONArray(), new WebApp.Web());
		assertEquals(vci.firmwareVersion, ((JSONObject) await("VCI_INFO", 1)).getJSONObject("VciInfo").getInt("version"));
	}

	@Test
	public void vinScanEndsWithTheVehiclesVin() throws Exception {
		center.execute("startScanVin", new JSONArray(), new WebApp.Web());
		assertEquals(1, await("VIN_SCAN_BEGIN_STATE", 1));
		assertEquals(vci.vin, await("VIN_SCAN_END", 1));
	}

	@Test
	public void selfTestGivesEachItemsResult() throws Exception {
		vci.failingItems = "3";
		center.execute("startSelfTest", new JSONArray(), new WebApp.Web());
		assertEquals(true, await("SELF_TEST_STATE", 1));
		assertEquals(String.join("|", vci.selfTestItems), await("EVENT_SELF_TEST_RESULT_NEW", 1));
		for (int item = 1; item <= vci.selfTestItems.length; item++) {
			JSONObject result = (JSONObject) await("SELF_TEST_RESULT", item);
			assertEquals(item, result.getInt("item"));
			assertEquals(item != 3, result.getBoolean("state"));
		}
	}

	@Test
	public void stopSelfTestEndsItBeforeTheLastItem() throws Exception {
		vci.selfTestItemMillis = 1000;
		center.execute("startSelfTest", new JSONArray(), new WebApp.Web());
		assertEquals(1, ((JSONObject) await("SELF_TEST_RESULT", 1)).getInt("item"));
		center.execute("stopSelfTest", new JSONArray(), new WebApp.Web());
		// longer than the items left would take
		for (int i = 0; i < 80; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		long results = events.messages.stream().filter(m -> m.contains("\"SELF_TEST_RESULT\"")).count();
		assertTrue(events.messages.toString(), results < vci.selfTestItems.length);
	}

	/** The first answer of an action as the web UI calls it. */
	private String answer(String action, JSONArray args) throws Exception {
		WebApp.Web answer = new WebApp.Web();
		center.execute(action, args, answer);
		return answer.answer();
	}

	@Test
	public void voltageIsReadWhileTheVciIsConnected() throws Exception {
		vci.batteryMillivolts = 11800;
		// No VCI connected yet: no voltage.
		center.execute("getVoltage", new JSONArray(), new WebApp.Web());
		assertTrue(events.messages.toString(), new JSONObject(events.event("VEHICLE_VOLTAGE")).isNull("data"));
		// The self test keeps the VCI connected while it runs.
		vci.selfTestItemMillis = 1000;
		center.execute("startSelfTest", new JSONArray(), new WebApp.Web());
		assertEquals(1, ((JSONObject) await("SELF_TEST_RESULT", 1)).getInt("item"));
		center.execute("getVoltage", new JSONArray(), new WebApp.Web());
		JSONObject voltage = (JSONObject) await("VEHICLE_VOLTAGE", 2);
		assertTrue(voltage.getBoolean("success"));
		assertEquals(vci.batteryMillivolts, voltage.getInt("voltage"));
		center.execute("stopSelfTest", new JSONArray(), new WebApp.Web());
	}

	@Test
	public void stopScanVinEndsTheScanWithoutAVin() throws Exception {
		assertEquals("0", answer("stopScanVin", new JSONArray()));
		// stopped while the vehicle has not yet given its VIN
		vci.vinMillis = 1500;
		center.execute("startScanVin", new JSONArray(), new WebApp.Web());
		assertEquals(1, await("VIN_SCAN_BEGIN_STATE", 1));
		assertEquals("1", answer("stopScanVin", new JSONArray()));
		assertEquals("", await("VIN_SCAN_END", 1));
	}

	@Test
	public void firmwareUpgradeWritesTheFilesVersionToTheVci() throws Exception {
		// The VCI's link as the VCI page opens it; the firmware file for its type in the VCI folder.
		center.execute("getVCIInfo", new JSONArray(), new WebApp.Web());
		await("VCI_INFO", 1);
		File vcis = new File(DiagnosisDirs.getVcisDir(RuntimeEnvironment.getApplication()));
		File image = new File(vcis, String.format("vci%02x.bin", vci.type));
		byte[] bytes = new byte[0x1400];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		bytes[0x1002] = 0x21; // version 0x0421, little-endian at 0x1002
		bytes[0x1003] = 0x04;
		vcis.mkdirs();
		Files.write(image.toPath(), bytes);

		center.execute("getFirmwareInfo", new JSONArray(), new WebApp.Web());
		JSONObject info = (JSONObject) await("FIRMWARE_INFO", 1);
		assertEquals(String.format("VCI%02X", vci.type), info.getString("name"));
		assertEquals(String.valueOf(vci.firmwareVersion), info.getString("curVersion"));
		assertEquals(String.valueOf(0x0421), info.getString("newVersion"));

		// A file that is not there is refused; the VCI keeps its firmware.
		JSONObject missing = new JSONObject(info.toString()).put("newFilePath", image.getPath() + ".gone");
		center.execute("upgradeVciFirmware", new JSONArray().put(missing.toString()), new WebApp.Web());
		assertEquals(10102, ((JSONObject) await("VCI_FIRMWARE_UPGRADE", 1)).getInt("errorCode"));
		assertEquals(0x0312, vci.firmwareVersion);

		center.execute("upgradeVciFirmware", new JSONArray().put(info.toString()), new WebApp.Web());
		assertEquals(String.valueOf(0x0421), ((JSONObject) await("FIRMWARE_INFO", 2)).getString("curVersion"));
		assertEquals(0x0421, vci.firmwareVersion);
	}
}
