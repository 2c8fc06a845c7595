package com.peldatix.executor;

import static com.peldatix.executor.OEMBusinessExecutorTest.text;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.idle;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.startedApp;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import cloud.CloudServer;

/**
 * The commonPost action of the web UI ({"type","data"}: the type names the job) on a started app
 * whose device is logged in to the cloud stand-in (member tech@workshop.test).
 */
@RunWith(RobolectricTestRunner.class)
public class CommonPostExecutorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	CloudServer cloud;
	BaseApplicationPlugin plugin;
	final StringBuffer events = new StringBuffer();

	@Before
	public void setUp() throws Exception {
		cloud = startedApp(folder.newFolder("cloud").toPath(), data -> true, started -> plugin = started, events);
	}

	@After
	public void tearDown() {
		Upgrade4DiagnosisExecutorTest.stopApp(cloud, plugin);
	}

	/** Posts the job; its answers. */
	private StringBuffer post(String type, String data) throws Exception {
		StringBuffer answer = new StringBuffer();
		JSONArray args = new JSONArray().put(new org.json.JSONObject().put("type", type).put("data", data));
		plugin.execute("commonPost", args, web(answer));
		return answer;
	}

	/** The next event with that code and sender, after the job is posted. */
	private JSONObject event(String type, String data, String code, String from) throws Exception {
		events.setLength(0);
		post(type, data);
		for (int i = 0; i < 300; i++) {
			for (String line : events.toString().split("\n")) {
				if (line.contains("\\\"code\\\":\\\"" + code + "\\\"") && line.contains("\\\"from\\\":\\\"" + from + "\\\"")) return JSON.parseObject(text(line));
			}
			idle();
		}
		throw new AssertionError(code + " not sent: " + events);
	}

	@Test
	public void getHostAnswersOnItsOwnCallback() throws Exception {
		JSONObject host = JSON.parseObject(OEMBusinessExecutorTest.answer(post("getHost", "")));
		assertEquals("CommonPostExecutor", host.getString("from"));
		assertTrue(host.getString("data"), host.getString("data").startsWith("http://"));
	}

	@Test
	public void sendEmailCheckCodeSendsACodeToTheEmail() throws Exception {
		JSONObject sent = event("SendEmailCheckCode", "new@workshop.test", "COMMON_POST", "SendEmailCheckCode");
		assertTrue(sent.toJSONString(), sent.containsKey("data"));
		assertEquals(6, Files.readAllBytes(cloud.getDataDir().resolve("outbox/checkcode_new@workshop.test.txt")).length);
	}

	@Test
	public void validateContactWayTakesOnlyAnUnusedEmail() throws Exception {
		JSONObject used = event("ValidateContactWay", "{\"Email\":\"tech@workshop.test\"}", "COMMON_POST", "ValidateContactWay");
		assertFalse(used.toJSONString(), used.getJSONObject("data").getJSONObject("result").getBooleanValue("isOK"));
		JSONObject free = event("ValidateContactWay", "{\"Email\":\"new@workshop.test\"}", "COMMON_POST", "ValidateContactWay");
		assertTrue(free.toJSONString(), free.getJSONObject("data").getJSONObject("result").getBooleanValue("isOK"));
	}

	@Test
	public void getSessionInfoGivesTheDevicesLogin() throws Exception {
		for (int i = 0; i < 300 && !BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn(); i++) idle();
		JSONObject login = event("getSessionInfo", "", "LOGIN_RESULT", "PluginCore").getJSONObject("data");
		assertEquals(0, login.getIntValue("errorCode"));
		assertEquals(Upgrade4DiagnosisExecutorTest.SERIAL, login.getJSONObject("result").getString("serialNo"));
		assertEquals("tech@workshop.test", login.getJSONObject("result").getString("accountName"));
	}

	@Test
	public void photoCaptureIsOffWithoutACamera() throws Exception {
		JSONObject none = event("isSupportedFunctionOrNot", "", "IS_SUPPORTED_FUNCTION_OR_NOT", "CommonPostExecutor").getJSONObject("data");
		assertTrue(none.getBooleanValue("CapturePhotoDisable"));
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		JSONObject camera = event("isSupportedFunctionOrNot", "", "IS_SUPPORTED_FUNCTION_OR_NOT", "CommonPostExecutor").getJSONObject("data");
		assertFalse(camera.getBooleanValue("CapturePhotoDisable"));
	}
}
