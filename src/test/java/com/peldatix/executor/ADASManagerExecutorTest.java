package com.peldatix.executor;

import static com.peldatix.executor.OEMBusinessExecutorTest.text;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.idle;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.startedApp;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.settings.AdasProfileStore;
import com.peldatix.plugin.BaseApplicationPlugin;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * The ADAS jobs of the web UI on a started app whose device model offers the ADAS function (its X2
 * profile lists FUNC_ADAS) and is logged in to the cloud stand-in: an ADAS part is activated
 * only when the cloud accepts it, and the activation status is the part the device keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class ADASManagerExecutorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	CloudServer cloud;
	BaseApplicationPlugin plugin;
	final StringBuffer events = new StringBuffer();

	@Before
	public void setUp() throws Exception {
		cloud = startedApp(folder.newFolder("cloud").toPath(), data -> true, started -> plugin = started, events,
				"{\"supt_cultures\":[{\"id\":\"en-US\"}],\"diagnosis_flags\":[\"FUNC_ADAS\"]}");
	}

	@After
	public void tearDown() {
		Upgrade4DiagnosisExecutorTest.stopApp(cloud, plugin);
		// the activation kept for the process (the next test's app is a new process)
		AdasProfileStore.cachedProfile = null;
	}

	/** Runs the action and gives the data of the next event with that code. */
	private Object run(String action, String args, String code) throws Exception {
		events.setLength(0);
		plugin.execute(action, new JSONArray(args), web(new StringBuffer()));
		for (int i = 0; i < 300; i++) {
			for (String line : events.toString().split("\n")) {
				if (line.contains("\\\"code\\\":\\\"" + code + "\\\"")) return JSON.parseObject(text(line)).get("data");
			}
			idle();
		}
		throw new AssertionError(code + " not sent: " + events);
	}

	@Test
	public void anAdasPartIsActivatedOnlyWhenTheCloudAcceptsIt() throws Exception {
		String part = "[{\"adasSerialNo\":\"ADAS-77\",\"activateCode\":\"AC-9\"}]";
		JSONObject refused = (JSONObject) run("activateAdas", part, "EVENT_ADAS_ACTIVATE");
		assertEquals(10403, refused.getIntValue("errorCode"));
		assertEquals(null, run("getAdasActivationStatus", "[]", "EVENT_GET_ADAS_STATUS"));
		// the cloud accepts it (the stand-in's activation switch, set here)
		cloud.allowActivation(true);
		JSONObject activated = (JSONObject) run("activateAdas", part, "EVENT_ADAS_ACTIVATE");
		assertEquals(activated.toJSONString(), 0, activated.getIntValue("errorCode"));
		JSONObject status = (JSONObject) run("getAdasActivationStatus", "[]", "EVENT_GET_ADAS_STATUS");
		assertEquals(status.toJSONString(), "ADAS-77", status.getString("serialNo"));
		assertTrue(status.toJSONString(), status.getBooleanValue("activate"));
		assertEquals("986690000077", status.getString("deviceSerialNo"));
	}
}
