package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * uploadVin through the plugin on a device logged in to the cloud stand-in: the vehicle the
 * technician describes for a VIN reaches the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class VinUploadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CloudServer cloud;
	private Path data;
	private BaseApplicationPlugin plugin;
	private final StringBuffer events = new StringBuffer();

	@Before
	public void setUp() throws Exception {
		data = folder.newFolder("cloud").toPath();
		cloud = Upgrade4DiagnosisExecutorTest.startedApp(data, d -> true, started -> plugin = started, events);
	}

	@After
	public void tearDown() {
		WebApp.closeWindows();
		cloud.stop();
	}

	/** The data of the last UPLOAD_VIN_RESULT event the web UI got. */
	private JSONObject uploadVin(JSONArray args) throws Exception {
		events.setLength(0);
		plugin.execute("uploadVin", args, Upgrade4DiagnosisExecutorTest.web(new StringBuffer()));
		assertTrue(events.toString(), Upgrade4DiagnosisExecutorTest.waitFor(events, "UPLOAD_VIN_RESULT"));
		for (String line : events.toString().split("\n")) {
			if (line.contains("UPLOAD_VIN_RESULT")) return new JSONObject(new JSONArray("[" + line + "]").getString(0)).getJSONObject("data");
		}
		throw new AssertionError(events);
	}

	@Test
	public void vinReportReachesTheCloud() throws Exception {
		// Nothing to report is refused.
		assertEquals(20107, uploadVin(new JSONArray()).getInt("errorCode"));

		JSONObject result = uploadVin(new JSONArray().put("{\"vin\":\"1M8GDM9AXKP042788\",\"carserie\":\"J4500\",\"carmodel\":\"MCI\"}"));
		assertEquals(result.toString(), 0, result.getInt("errorCode"));
		assertTrue(result.getBoolean("state"));
		File[] received = data.resolve("received/ReportVIN").toFile().listFiles();
		assertEquals(1, received.length);
		String report = new String(Files.readAllBytes(received[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("1M8GDM9AXKP042788") && report.contains("J4500"));
	}
}
