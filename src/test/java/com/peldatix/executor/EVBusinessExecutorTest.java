package com.peldatix.executor;

import static com.peldatix.executor.OEMBusinessExecutorTest.text;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.idle;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.startedApp;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.framework.CommonUtils;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * The electric-vehicle jobs of the web UI on a started app with the EV template (its X2 profile
 * names TEMP_EV, with the category and battery-diagram functions) logged in to the cloud
 * stand-in, with no VCI attached: the categories and DTC maintenance data the cloud holds, the
 * battery diagram URL, the chip menu, and the CAN data collection's file.
 */
@RunWith(RobolectricTestRunner.class)
public class EVBusinessExecutorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	CloudServer cloud;
	BaseApplicationPlugin plugin;
	final StringBuffer events = new StringBuffer();

	@Before
	public void setUp() throws Exception {
		cloud = startedApp(folder.newFolder("cloud").toPath(), data -> {
			try {
				Files.write(data.resolve("config/default/GetCategoryLabel.json"),
						"{\"CategoryLabels\":[{\"Name\":\"Battery\",\"ItemCodes\":[\"BMS\"],\"Sort\":1}]}".getBytes(StandardCharsets.UTF_8));
				Files.createDirectories(data.resolve("gateway/draronex-pubquery/malCode"));
				Files.write(data.resolve("gateway/draronex-pubquery/malCode/getMalCodeShowResource.json"),
						"{\"type\":\"Red\",\"urls\":[\"manuals/P0A80.pdf\"]}".getBytes(StandardCharsets.UTF_8));
				return true;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, started -> plugin = started, events,
				"{\"supt_cultures\":[{\"id\":\"en-US\"}],\"ui_template\":\"TEMP_EV\",\"supt_ne_category\":true,\"supt_battery_diagram\":true}");
	}

	@After
	public void tearDown() {
		Upgrade4DiagnosisExecutorTest.stopApp(cloud, plugin);
	}

	/** Runs the action and gives the data of the next event with that code. */
	private Object run(String action, String args, String code) throws Exception {
		events.setLength(0);
		plugin.execute(action, new org.json.JSONArray(args), web(new StringBuffer()));
		for (int i = 0; i < 600; i++) {
			for (String line : events.toString().split("\n")) {
				if (line.contains("\\\"code\\\":\\\"" + code + "\\\"")) return JSON.parseObject(text(line)).get("data");
			}
			idle();
		}
		throw new AssertionError(code + " not sent: " + events);
	}

	/** Runs the action and gives its first answer. */
	private String answer(String action, String args) throws Exception {
		StringBuffer answer = new StringBuffer();
		plugin.execute(action, new org.json.JSONArray(args), web(answer));
		return OEMBusinessExecutorTest.answer(answer);
	}

	@Test
	public void getEVCategoryConfigGivesTheCategoriesTheCloudHolds() throws Exception {
		// the device's login fetches them from the cloud; the job gives them again from the app's cache
		for (int i = 0; i < 600 && events.indexOf("EVENT_LIST_CLASSIFICATION") < 0; i++) idle();
		JSONArray categories = JSON.parseArray((String) run("getEVCategoryConfig", "[]", "EVENT_LIST_CLASSIFICATION"));
		assertEquals("Battery", categories.getJSONObject(0).getString("Name"));
		assertEquals("BMS", categories.getJSONObject(0).getJSONArray("ItemCodes").getString(0));
	}

	@Test
	public void appendBPICUrlNamesTheBatteryDiagramOfThePackage() throws Exception {
		String url = (String) run("appendBPICUrl", "[{\"appId\":\"DEMO_EV\",\"valueId\":\"V1\"}]", "EVENT_BPIC_FINISH");
		String session = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
		assertTrue(url, url.startsWith(cloud.getBaseUrl() + "/diagviewsvc/index.html?packid=DEMO_EV&valueId=V1&type=BPIC&sid=" + session + "&lang=en-US&"));
	}

	@Test
	public void errorCodeGivesTheMaintenanceDataOfTheCode() throws Exception {
		JSONObject result = (JSONObject) run("ErrorCode", "[\"P0A80\"]", "EVENT_VERSION_ERROR_CODE_MANAGER");
		assertEquals(result.toJSONString(), 0, result.getIntValue("errorCode"));
		JSONObject data = result.getJSONObject("result").getJSONObject("data");
		assertEquals("Red", data.getString("type"));
		assertEquals("manuals/P0A80.pdf", data.getJSONArray("urls").getString(0));
	}

	@Test
	public void getBatteryChipMenuReadsTheMenuOfTheCulture() throws Exception {
		File dir = folder.newFolder("chips");
		String culture = CommonUtils.reverseCulture(BaseApplicationPlugin.draroNexContext.getUserProfile().getCulture());
		Files.write(new File(dir, culture + "_ChipMenu.json").toPath(), "[{\"chip\":\"LTC6811\"}]".getBytes(StandardCharsets.UTF_8));
		JSONObject menu = JSON.parseObject(answer("getBatteryChipMenu", "[\"" + dir.getAbsolutePath() + "\"]"));
		assertEquals(0, menu.getIntValue("code"));
		assertEquals("[{\"chip\":\"LTC6811\"}]", menu.getString("data"));
		assertEquals(1, JSON.parseObject(answer("getBatteryChipMenu", "[\"" + folder.newFolder("none").getAbsolutePath() + "\"]")).getIntValue("code"));
	}

	@Test
	public void withoutAVciNoLinkAndNoVoltage() throws Exception {
		assertFalse(((JSONObject) run("getVoltageE2", "[]", "VEHICLE_VOLTAGE")).getBooleanValue("success"));
		assertEquals("0", run("link", "[]", "EVENT_DATA_LINK_SUCCESS"));
	}

	@Test
	public void dataCollectionKeepsItsFileUnderTheVehicleName() throws Exception {
		// no VCI: the collection does not start, its file is kept empty
		assertEquals(false, run("DataCollection", "[{\"btnId\":\"1\",\"CANH\":\"6\",\"CANL\":\"14\",\"baudRate\":\"2\"}]", "EVENT_DATA_TEST_STATE"));
		String path = (String) run("DataStop", "[{\"VehicleBrands\":\"Volt\",\"VehicleModel\":\"E1\",\"VehicleRemarks\":\"\",\"btnId\":\"3\",\"baudRate\":\"2\"}]", "EVENT_COLLECTION_DATA_PATH");
		// the path named is the file under its new name
		assertTrue(path, new File(path).isFile());
		JSONArray files = (JSONArray) run("dataReturn", "[{\"btnId\":\"2\",\"fileName\":\"\"}]", "EVENT_DATA_RETURN");
		assertEquals(files.toJSONString(), 1, files.size());
		String name = files.getJSONArray(0).getString(1);
		assertTrue(name, name.startsWith("Volt_E1_") && name.endsWith(".asc"));
		assertEquals(name, new File(path).getName());
		assertEquals("1", run("dataReturn", "[{\"btnId\":\"0\",\"fileName\":\"" + name + "\"}]", "EVENT_DATA_RETURN"));
		assertTrue(((JSONArray) run("dataReturn", "[{\"btnId\":\"2\",\"fileName\":\"\"}]", "EVENT_DATA_RETURN")).isEmpty());
	}
}
