package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camera.util.DiagnosisPaths;
import cloud.CloudServer;

/** The backup run that follows the device's login: its version report to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class BackupHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private CloudServer cloud;
	private BaseApplicationPlugin plugin;

	@After
	public void tearDown() {
		Upgrade4DiagnosisExecutorTest.stopApp(cloud, plugin);
	}

	@Test
	public void loginReportsTheAppVersion() throws Exception {
		cloud = Upgrade4DiagnosisExecutorTest.startedApp(folder.newFolder("cloud").toPath(), data -> {
			// a VCI that was connected once: its type and firmware version are kept
			DiagnosisPaths.saveVciVersion(2, 0x0105, 0);
			return true;
		}, started -> plugin = started, new StringBuffer());
		Path received = cloud.getDataDir().resolve("received/ReportVersionInfo");
		assertTrue(AccountJobs.until(() -> Files.isDirectory(received)));
		JSONObject report;
		try (Stream<Path> files = Files.list(received)) {
			report = JSON.parseObject(new String(Files.readAllBytes(files.findFirst().get()), StandardCharsets.UTF_8));
		}
		String versionName = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
		assertEquals(report.toJSONString(), versionName, report.getString("appVersion"));
	}
}
