package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.peldatix.executor.WebApp.Web;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import camera.util.DiagnosisPaths;
import cloud.CloudServer;

/**
 * Jobs of the web UI that go to the cloud with the device logged in (and its member's token):
 * mails, the maintenance document, the held resource list, the member gateway's routes, a download, unbinding and binding
 * the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggedInJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final StringBuffer events = new StringBuffer();
	private BaseApplicationPlugin plugin;
	private CloudServer cloud;

	/** The app logged in against the cloud stand-in, whose data gets the given files first. */
	private void start(String... files) throws Exception {
		cloud = Upgrade4DiagnosisExecutorTest.startedApp(folder.newFolder("cloud").toPath(), data -> {
			try {
				for (int i = 0; i < files.length; i += 2) {
					Files.createDirectories(data.resolve(files[i]).getParent());
					Files.write(data.resolve(files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return true;
		}, started -> plugin = started, events);
	}

	@After
	public void tearDown() {
		WebApp.closeWindows();
		cloud.stop();
	}

	private String run(String action, String args) throws Exception {
		Web web = new Web();
		plugin.execute(action, new JSONArray(args), web);
		return web.answer();
	}

	/** The data of the first event with this code (each event comes JSON-quoted, one a line). */
	private JSONObject event(String code) throws Exception {
		for (int i = 0; i < 600; i++) {
			for (String line : events.toString().split("\n")) {
				if (!line.startsWith("\"{")) continue;
				JSONObject event = JSON.parseObject((String) JSON.parse(line));
				if (code.equals(event.getString("code"))) return event.getJSONObject("data");
			}
			Upgrade4DiagnosisExecutorTest.idle();
		}
		throw new AssertionError("no " + code + " in " + events);
	}

	@Test
	public void sendEmailPostsTheMailWithItsAttachments() throws Exception {
		start();
		File report = new File(DiagnosisPaths.getRootDir(AppContext.getContext()), "report1.pdf");
		report.getParentFile().mkdirs();
		Files.write(report.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
		File second = new File(report.getParentFile(), "report2.pdf");
		Files.write(second.toPath(), "second".getBytes(StandardCharsets.US_ASCII));
		plugin.execute("sendEmail", new JSONArray().put("Report").put("shop@garage.test").put("See attached").put(report.getPath()).put(second.getPath()), new Web());
		JSONObject result = event("SEND_MAIL_RESULT");
		assertEquals(result.toJSONString(), 0, result.getIntValue("errorCode"));
		Path mail;
		try (Stream<Path> sent = Files.list(cloud.getDataDir().resolve("outbox"))) {
			mail = sent.filter(p -> p.getFileName().toString().startsWith("mail_")).findFirst().get();
		}
		JSONObject params = JSON.parseObject(new String(Files.readAllBytes(mail.resolve("mail.json")), StandardCharsets.UTF_8));
		assertEquals("Report", params.getString("subject"));
		assertEquals("shop@garage.test", params.getString("emails"));
		assertEquals("See attached", params.getString("content"));
		assertEquals(Upgrade4DiagnosisExecutorTest.SERIAL, params.getString("sno"));
		assertEquals("%PDF-1.4", new String(Files.readAllBytes(mail.resolve("report1.pdf")), StandardCharsets.US_ASCII));
		assertEquals("second", new String(Files.readAllBytes(mail.resolve("report2.pdf")), StandardCharsets.US_ASCII));
	}

	@Test
	public void getMaintainDocSendsTheDocumentTheCloudHolds() throws Exception {
		start("config/default/GetMaintainDocDetail.json", "{\"String\":\"Change the oil every 10000 km\"}");
		plugin.execute("getMaintainDoc", new JSONArray(), new Web());
		JSONObject doc = event("MAINTAIN_DOC_DETAIL");
		assertEquals(doc.toJSONString(), "Change the oil every 10000 km", doc.getString("string"));
	}

	@Test
	public void getResDownloadInfoGivesTheListTheCloudHolds() throws Exception {
		start("config/default/GetResDownloadInfo.json", "[{\"url\":\"http://res.test/manual.zip\"}]");
		plugin.execute("getResDownloadInfo", new JSONArray().put("DEMO"), new Web());
		JSONObject result = event("GET_RES_DOWNLOAD_INFO");
		assertEquals(0, result.getIntValue("code"));
		assertEquals("http://res.test/manual.zip", result.getJSONArray("data").getJSONObject(0).getString("url"));
	}

	/** From a fresh start: the policy is asked for with the UI package's version the start installed. */
	@Test
	public void getAgreementPolicyGivesWhatTheCloudHolds() throws Exception {
		start("config/" + Upgrade4DiagnosisExecutorTest.SERIAL + "/GetAgreementPolicy.json",
				"{\"infos\":[{\"CapId\":\"CAP_PP\",\"VersionCode\":3,\"Url\":\"https://example.test/pp\"}]}");
		JSONObject result = JSON.parseObject(run("getAgreementPolicy", "[\"CAP_PP\"]"));
		assertEquals(result.toJSONString(), 0, result.getIntValue("code"));
		assertEquals(3, result.getJSONArray("data").getJSONObject(0).getIntValue("versionCode"));
	}

	@Test
	public void memberGatewayJobsAnswerFromTheirRoutes() throws Exception {
		start("gateway/draronex-profile-tools/faultLights/queryFaultLight.json", "{\"total\":1,\"list\":[{\"code\":\"EPC\"}]}",
				"gateway/draronex-profile-tools/carouselsImage/queryCarouselsImage.json", "[{\"image\":\"a.png\"}]",
				"gateway/draronex-profile-tools/faultLights/getShowDetailById.json", "{\"id\":7,\"name\":\"Engine\"}");
		JSONObject lights = JSON.parseObject(run("queryFaultLight", "[{\"code\":\"EPC\",\"PageIndex\":1,\"PageSize\":10}]"));
		assertEquals(0, lights.getIntValue("errorCode"));
		assertEquals("EPC", lights.getJSONObject("result").getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("code"));
		JSONObject images = JSON.parseObject(run("queryCarouselsImage", "[{\"code\":\"HOME\"}]"));
		assertEquals("a.png", images.getJSONObject("result").getJSONArray("data").getJSONObject(0).getString("image"));
		JSONObject detail = JSON.parseObject(run("getShowDetailById", "[{\"id\":\"7\"}]"));
		assertEquals("Engine", detail.getJSONObject("result").getJSONObject("data").getString("name"));
	}

	@Test
	public void downloadFetchesTheFileIntoDownloads() throws Exception {
		start("res/manual.txt", "the manual");
		plugin.execute("download", new JSONArray().put(cloud.getBaseUrl() + "/files/res/manual.txt"), new Web());
		File target = new File(AppContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "manual.txt");
		assertTrue(events.toString(), Upgrade4DiagnosisExecutorTest.waitFor(events, "TASK_END"));
		assertEquals("the manual", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void memberUnbindDeviceThenConnectBluetoothDeviceBindsItAgain() throws Exception {
		start();
		JSONObject unbound = JSON.parseObject(run("memberUnbindDevice", "[{\"SerialNo\":\"" + Upgrade4DiagnosisExecutorTest.SERIAL + "\"}]"));
		assertEquals(unbound.toJSONString(), 0, unbound.getIntValue("errorCode"));
		assertEquals("", DeviceInfo.getSerialNo(AppContext.getContext()));
		JSONObject again = JSON.parseObject(run("memberUnbindDevice", "[{\"SerialNo\":\"" + Upgrade4DiagnosisExecutorTest.SERIAL + "\"}]"));
		assertTrue(again.toJSONString(), again.getIntValue("errorCode") != 0);

		// the activation is refused, and the device stays unbound, unless this test allows it
		String connect = "[{\"DeviceSn\":\"" + Upgrade4DiagnosisExecutorTest.SERIAL + "\",\"ActCode\":\"AC-2\\n\",\"TimeOut\":30}]";
		assertEquals(10403, JSON.parseObject(run("connectBluetoothDevice", connect)).getIntValue("errorCode"));
		assertEquals("", DeviceInfo.getSerialNo(AppContext.getContext()));
		cloud.allowActivation(true);
		JSONObject bound = JSON.parseObject(run("connectBluetoothDevice", connect));
		assertEquals(bound.toJSONString(), 0, bound.getIntValue("errorCode"));
		assertEquals(Upgrade4DiagnosisExecutorTest.SERIAL, DeviceInfo.getSerialNo(AppContext.getContext()));
		assertEquals(bound.getJSONObject("result").getString("clientID"), DeviceInfo.getDeviceID(AppContext.getContext()));
	}
}
