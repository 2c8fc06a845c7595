package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ecudata.EcuDataManager;
import com.draronex.appcore.ecudata.EcuDataPaths;
import com.draronex.appcore.zoo.EcuDataDownloadProcessor;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import app.storage.UserDataDirs;
import cloud.CloudServer;

/**
 * The ECU data jobs as the web UI calls them, on the app started with its device logged in to the
 * cloud stand-in: a backup of the user data folder goes up to the shared ECU files, is listed,
 * scored and downloaded (a logged-out download ends with 20001); the local backups are listed and
 * deleted; leaving the file list stops the manager. The manager posts its work 10 ms ahead on the
 * app's clock, which the tests move on while they wait.
 */
@RunWith(RobolectricTestRunner.class)
public class EcuDataManagerExecutorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final StringBuffer events = new StringBuffer();
	private BaseApplicationPlugin plugin;
	private CloudServer cloud;
	private File backup;

	@Before
	public void setUp() throws Exception {
		cloud = Upgrade4DiagnosisExecutorTest.startedApp(folder.newFolder("cloud").toPath(), data -> true, started -> plugin = started, events);
		backup = new File(EcuDataPaths.getUserDataDir(), "BMW/DME_backup.bin");
		backup.getParentFile().mkdirs();
		Files.write(backup.toPath(), "ecu bytes".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		WebApp.closeWindows();
		cloud.stop();
	}

	private String call(String action, Object args) throws Exception {
		StringBuffer answer = new StringBuffer();
		plugin.execute(action, new JSONArray().put(args), Upgrade4DiagnosisExecutorTest.web(answer));
		for (int i = 0; i < 200 && answer.length() == 0; i++) Thread.sleep(25);
		return answer.toString().trim();
	}

	/** The data of the first event of that code (holding that text); the manager's messages wait 10 ms on the app's clock. */
	private JSONObject event(String code, String part) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (String line : events.toString().split("\n")) {
				// the events come as JSON text, quoted
				Object text = line.startsWith("\"") ? JSON.parse(line) : null;
				JSONObject event = text instanceof String && ((String) text).startsWith("{") ? JSON.parseObject((String) text) : null;
				if (event != null && code.equals(event.getString("code")) && event.getString("data").contains(part)) return event.getJSONObject("data");
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		throw new AssertionError("no " + code + " in " + events);
	}

	private JSONObject event(String code) throws Exception {
		return event(code, "");
	}

	private void uploaded() throws Exception {
		call("UpdataEcuDataLocalFile", new org.json.JSONObject().put("path", backup.getPath()).put("openid", "tech").put("if_private", false));
		assertEquals(0, event("ECU_DATA_UPDATA_BACKUPS").getIntValue("errorCode"));
	}

	@Test
	public void uploadedBackupIsListedInItsFolder() throws Exception {
		uploaded();
		assertTrue(Files.isRegularFile(cloud.getDataDir().resolve("oss/ECUData/BMW/DME_backup.bin")));
		call("listEcuDataFile", new org.json.JSONObject().put("parent_abs_path", "ECUData/BMW").put("PageIndex", 1).put("PageSize", 10));
		JSONObject list = event("ECU_DATA_LIST_FILE");
		assertEquals(0, list.getIntValue("errorCode"));
		assertEquals("ECUData/BMW", list.getString("parent_abs_path"));
		assertEquals("DME_backup.bin", list.getJSONArray("objectSummaries").getJSONObject(0).getString("name"));
	}

	@Test
	public void scoreIsAveragedByTheCloud() throws Exception {
		uploaded();
		call("scoreEcuDataFile", new org.json.JSONObject().put("key", "ECUData/BMW/DME_backup.bin").put("score", 4));
		JSONObject score = event("ECU_DATA_USER_SCORE");
		assertEquals(0, score.getIntValue("errorCode"));
		assertEquals(4.0, score.getDoubleValue("score"), 0.001);
	}

	@Test
	public void downloadFetchesTheSharedFile() throws Exception {
		uploaded();
		call("downloadEcuDataFile", new org.json.JSONObject().put("key", "ECUData/BMW/DME_backup.bin").put("bucket", "stand-in").put("region", "local").put("showProgress", true));
		JSONObject done = event("USER_DOWNLOAD_STATE", "COMPLETED");
		assertFalse(done.toJSONString(), done.getBooleanValue("hasError"));
		// this device keeps downloads in its user data folder
		File fetched = new File(UserDataDirs.createUserDataDir(RuntimeEnvironment.getApplication()), "DME_backup.bin");
		assertEquals("ecu bytes", new String(Files.readAllBytes(fetched.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void downloadWithoutLoginEndsWith20001() throws Exception {
		assertEquals("1", JSON.parse(call("userLogout", new org.json.JSONObject())));
		call("downloadEcuDataFile", new org.json.JSONObject().put("key", "ECUData/BMW/DME_backup.bin").put("url", "ECUData/BMW/DME_backup.bin"));
		JSONObject done = event("USER_DOWNLOAD_STATE", "COMPLETED");
		assertTrue(done.getBooleanValue("hasError"));
		assertEquals(20001, done.getIntValue("errorCode"));
	}

	@Test
	public void localBackupsAreFilteredByKeywordAndDeleted() throws Exception {
		Files.write(new File(backup.getParentFile(), "EGS_backup.bin").toPath(), new byte[1]);
		call("getEcuDataLocalBackups", new org.json.JSONObject().put("path", backup.getParent()).put("keyword", "dme").put("searchSubDir", false));
		JSONObject backups = event("ECU_DATA_BACKUPS");
		assertEquals(1, backups.getJSONArray("files").size());
		assertEquals(backup.getPath(), backups.getJSONArray("files").getJSONObject(0).getString("path"));
		assertEquals("1", JSON.parse(call("delEcuDataLocalBackups", new org.json.JSONObject().put("path", backup.getPath()))));
		assertFalse(backup.exists());
	}

	@Test
	public void localBackupsInSubfoldersAreListedWithNamesAndPaths() throws Exception {
		File old = new File(backup.getParentFile(), "old");
		old.mkdirs();
		call("getEcuDataLocalBackups", new org.json.JSONObject().put("path", backup.getParentFile().getParent()).put("keyword", "").put("searchSubDir", true));
		JSONObject backups = event("ECU_DATA_BACKUPS");
		JSONObject bmw = backups.getJSONArray("dirs").getJSONObject(0), inBmw = backups.getJSONArray("dirs").getJSONObject(1);
		assertEquals("BMW " + backup.getParent() + ", old " + old.getPath(),
				bmw.getString("name") + " " + bmw.getString("path") + ", " + inBmw.getString("name") + " " + inBmw.getString("path"));
		JSONObject file = backups.getJSONArray("files").getJSONObject(0);
		assertEquals("DME_backup.bin", file.getString("name"));
		assertEquals(9, file.getLongValue("size"));
	}

	@Test
	public void leavingTheFileListStopsTheManager() throws Exception {
		assertEquals("\"\"", call("enterEcuFileListView", new org.json.JSONObject()));
		BaseApplicationPlugin.draroNexContext.ecuDataCache.ensureRunning();
		assertEquals("\"\"", call("exitEcuFileListView", new org.json.JSONObject()));
		assertFalse(BaseApplicationPlugin.draroNexContext.ecuDataCache.isRunning());
	}

	@Test
	public void aZooDownloadLeavingAtItsEndDoesNotBreakTheNotice() throws Exception {
		EcuDataManager manager = BaseApplicationPlugin.draroNexContext.ecuDataCache;
		EcuDataDownloadProcessor zoo = new EcuDataDownloadProcessor();
		zoo.sessionContext = BaseApplicationPlugin.draroNexContext;
		manager.addListener(zoo);
		DownloadNotification end = DownloadNotification.newInstance();
		end.setState("END");
		// the zoo processor removes itself while it is told
		manager.notifyDownloadState(null, end);
		assertFalse(manager.listeners.contains(zoo));
	}
}
