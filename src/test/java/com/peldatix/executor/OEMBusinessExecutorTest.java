package com.peldatix.executor;

import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.idle;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.startedApp;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.waitFor;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.CloudServer;
import prefs.PreferenceStore;

/**
 * The OEM jobs of the web UI on a started app whose device is logged in to the cloud stand-in
 * (member tech@workshop.test): the repair lists and expert login type the cloud holds, the
 * third-party (OEM account) activation, the advanced login, the FCA AutoAuth account check, the
 * repair manual download and the WeChat share.
 */
@RunWith(RobolectricTestRunner.class)
public class OEMBusinessExecutorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	CloudServer cloud;
	BaseApplicationPlugin plugin;
	final StringBuffer events = new StringBuffer();

	@Before
	public void setUp() throws Exception {
		forgetFileRoots();
		cloud = startedApp(folder.newFolder("cloud").toPath(), data -> {
			try {
				// what the cloud holds for every device
				Path config = data.resolve("config/default");
				Files.write(config.resolve("GetRepairList.json"), "[{\"ename\":\"Brake repair\",\"brand_id\":\"B1\"}]".getBytes(StandardCharsets.UTF_8));
				Files.write(config.resolve("GetRepairChildTable.json"), "{\"Total\":1,\"Data\":[{\"id\":71,\"name\":\"Front pads\",\"url\":\"manuals/brakes\"}]}".getBytes(StandardCharsets.UTF_8));
				Files.write(config.resolve("GetExpertLoginType.json"), "\"true\"".getBytes(StandardCharsets.UTF_8));
				Files.createDirectories(data.resolve("manuals"));
				Files.write(data.resolve("manuals/brakes.pdf"), "%PDF-1.4 brakes".getBytes(StandardCharsets.UTF_8));
				return true;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, started -> plugin = started, events);
	}

	@After
	public void tearDown() throws Exception {
		Upgrade4DiagnosisExecutorTest.stopApp(cloud, plugin);
		forgetFileRoots();
	}

	/** FileProvider keeps the roots of the first app it served (a static cache); each test's app has new folders. */
	static void forgetFileRoots() throws Exception {
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** Runs an action as the web UI calls it; its answers. */
	StringBuffer call(String action, String args) throws Exception {
		StringBuffer answer = new StringBuffer();
		plugin.execute(action, new JSONArray(args), web(answer));
		return answer;
	}

	/** The data of the first event with this code (an object). */
	JSONObject event(String code) throws Exception {
		return sent(code).getJSONObject("data");
	}

	/** The first event with this code. */
	JSONObject sent(String code) throws Exception {
		assertTrue(events.toString(), waitFor(events, "\\\"code\\\":\\\"" + code + "\\\""));
		for (String line : events.toString().split("\n")) {
			if (line.contains("\\\"code\\\":\\\"" + code + "\\\"")) return JSON.parseObject(text(line));
		}
		throw new AssertionError(code + events);
	}

	/** The first real answer (not the no-result reply). */
	static String answer(StringBuffer answer) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (String line : answer.toString().split("\n")) {
				if (!line.isEmpty() && !line.equals("\"No result\"")) return text(line);
			}
			idle();
		}
		throw new AssertionError("no answer: " + answer);
	}

	/** A text message arrives JSON-quoted: the text. */
	static String text(String message) {
		Object value = JSON.parse(message);
		return value instanceof String ? (String) value : message;
	}

	@Test
	public void repairListsAreWhatTheCloudHolds() throws Exception {
		call("RepairList", "[]");
		assertEquals("Brake repair", event("USER_DOWNLOAD_REPAIR_LIST").getJSONArray("data").getJSONObject(0).getString("ename"));
		call("RepairChildTable", "[{\"lang\":\"en-US\",\"brandid\":\"B1\",\"modelid\":\"M1\"}]");
		assertEquals("Front pads", event("USER_DOWNLOAD_REPAIR_CHILDTABLE").getJSONObject("data").getJSONArray("Data").getJSONObject(0).getString("name"));
	}

	@Test
	public void getExpertLoginTypeGivesTheCloudsAnswer() throws Exception {
		call("getExpertLoginType", "[{\"pno\":\"P1\",\"loginno\":\"L1\",\"pwd\":\"x\",\"diag_sno\":\"986690000077\"}]");
		assertEquals("true", event("EVENT_EXPERT_LOGIN_TYPE").getString("data"));
	}

	@Test
	public void getExpertLoginTypeTakesAPasswordWithAQuoteOrBackslash() throws Exception {
		call("getExpertLoginType", "[{\"pno\":\"P1\",\"loginno\":\"L1\",\"pwd\":\"my\\\"pa\\\\ss\",\"diag_sno\":\"986690000077\"}]");
		assertEquals("true", event("EVENT_EXPERT_LOGIN_TYPE").getString("data"));
	}

	@Test
	public void activateThirdKeepsOnlyAnActivationTheCloudAccepts() throws Exception {
		String account = "[{\"AType\":\"1\",\"SerialNo\":\"986690000077\",\"ThirdCode\":\"T1\",\"Station\":\"S1\",\"StationName\":\"Bay\",\"CultureInfo\":\"en-US\"}]";
		call("activateThird", account);
		for (int i = 0; i < 40; i++) idle();
		assertEquals(events.toString(), -1, events.indexOf("EVENT_THIRD_ACTIVATE"));
		assertEquals(false, JSON.parseObject(answer(call("isActivateThird", "[]"))).getBoolean("data"));
		// the cloud accepts it (the stand-in's activation switch, set here)
		cloud.allowActivation(true);
		call("activateThird", account);
		assertEquals(0, event("EVENT_THIRD_ACTIVATE").getIntValue("errorCode"));
		assertEquals(true, JSON.parseObject(answer(call("isActivateThird", "[]"))).getBoolean("data"));
	}

	@Test
	public void loginDownloadIsRefusedByTheCloud() throws Exception {
		call("loginDownload", "[{\"accountNumber\":\"a1\",\"accountPassword\":\"p1\"}]");
		assertEquals(10403, sent("EVENT_USER_ADVANCED_LOGIN").getIntValue("data"));
	}

	@Test
	public void checkFCAAutoAuthAccountKeepsOnlyAnAccountThatLogsIn() throws Exception {
		assertEquals("2", answer(call("checkFCAAutoAuthAccount", "[{\"Username\":\"tech@workshop.test\",\"Password\":\"wrong\",\"RememberMe\":\"1\"}]")));
		assertEquals("", PreferenceStore.getInstance("AutoAuth").getString("Username", ""));
		assertEquals("0", answer(call("checkFCAAutoAuthAccount", "[{\"Username\":\"tech@workshop.test\",\"Password\":\"secret-1\",\"RememberMe\":\"1\"}]")));
		assertEquals("tech@workshop.test", PreferenceStore.getInstance("AutoAuth").getString("Username", ""));
	}

	@Test
	public void repairDownloadFetchesTheManualThenOpensIt() throws Exception {
		String url = cloud.getBaseUrl() + "/files/manuals/brakes";
		call("RepairDownload", "[\"" + url + "\"]");
		File manual = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "brakes.pdf");
		for (int i = 0; i < 300 && !manual.isFile(); i++) idle();
		assertEquals("%PDF-1.4 brakes", new String(Files.readAllBytes(manual.toPath()), StandardCharsets.UTF_8));
		// held now: the second call opens it in a PDF viewer
		assertEquals("1", answer(call("RepairDownload", "[\"" + url + "\"]")));
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void shareFileToWechatNeedsWechatAndTheFile() throws Exception {
		call("shareFileToWechat", "[\"/nonexistent\"]");
		assertEquals(20002, event("WECHAT_SHARE_RESULT").getIntValue("errorCode"));
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		events.setLength(0);
		call("shareFileToWechat", "[\"/nonexistent\"]");
		assertEquals(40001, event("WECHAT_SHARE_RESULT").getIntValue("errorCode"));
		File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.pdf");
		Files.write(report.toPath(), "%PDF".getBytes(StandardCharsets.UTF_8));
		call("shareFileToWechat", "[\"" + report.getAbsolutePath() + "\"]");
		Intent chooser = null;
		for (int i = 0; i < 200 && chooser == null; i++) {
			idle();
			chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.tencent.mm", share.getPackage());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue(stream.toString(), stream.getPath().endsWith("/report.pdf"));
	}
}
