package com.peldatix.executor;

import static org.junit.Assert.assertEquals;

import com.draronex.appcore.database.IDMMappingInfo;
import com.draronex.appcore.idm.IDMManager;
import com.peldatix.executor.WebApp.Web;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The idm/packid mappings of the started app: the cloud list stored, then looked up as the engine's IDM message asks. */
@RunWith(RobolectricTestRunner.class)
public class IDMManagerTest {
	private final Web events = new Web();

	private static IDMMappingInfo mapping(String idm, String packid) {
		IDMMappingInfo mapping = new IDMMappingInfo();
		mapping.idm = idm;
		mapping.packid = packid;
		mapping.time = "2026-01-01 00:00:00";
		return mapping;
	}

	/** The package the EVENT_IBM_BIND event names for this idm and package ("" when none is found). */
	private String lookup(long idm, String packName) throws Exception {
		events.messages.clear();
		BaseApplicationPlugin.draroNexContext.idmManager.selectIDMURI("{\"data\":{\"idm\":" + idm + ",\"packName\":\"" + packName + "\"}}");
		return new JSONObject(events.event("EVENT_IBM_BIND")).getJSONObject("data").optString("packid");
	}

	/** The app's windows go as its process would. */
	@After
	public void stop() {
		WebApp.closeWindows();
	}

	@Test
	public void aFailedSyncKeepsTheStoredMappings() throws Exception {
		WebApp.boot(events);
		IDMManager idmManager = BaseApplicationPlugin.draroNexContext.idmManager;
		idmManager.syncIDMData2Database(Arrays.asList(mapping("0x000000FF", "BENZ")));
		assertEquals("BENZ", lookup(255, "BENZ"));
		// the next cloud list has an entry without packid: its insert fails
		idmManager.syncIDMData2Database(Arrays.asList(mapping("0x00000100", "BMW"), mapping("0x00000101", null)));
		assertEquals("BENZ", lookup(255, "BENZ"));
	}
}
