package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.ApplicationProfile;
import com.peldatix.executor.WebApp.Web;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application profile the web UI reads and the user part it writes back. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCenterExecutorTest {
	private ActionExecutorCenter center;

	@Before
	public void start() throws Exception {
		center = WebApp.boot(new Web());
		// The profile as the online profile install stores it (app.pro and user.pro); without the
		// cloud there is none.
		assertTrue(AdasProfileStore.saveProfile(ApplicationProfile.fromJSON(
				"{\"userProfile\":{\"culture\":\"en-US\",\"company\":\"Old\"}}")));
	}

	private String call(String action, JSONArray args) throws Exception {
		Web web = new Web();
		center.execute(action, args, web);
		return web.await("");
	}

	@Test
	public void getApplicationProfileGivesTheStoredProfile() throws Exception {
		JSONObject profile = new JSONObject(call("getApplicationProfile", new JSONArray()));
		JSONObject user = profile.getJSONObject("userProfile");
		assertEquals("en-US", user.getString("culture"));
		assertEquals("Old", user.getString("company"));
	}

	@Test
	public void setApplicationProfileStoresTheUserPart() throws Exception {
		JSONObject profile = new JSONObject(call("getApplicationProfile", new JSONArray()));
		profile.getJSONObject("userProfile").put("company", "Garage Nord").put("tel", "0123");
		assertEquals("1", call("setApplicationProfile", new JSONArray().put(profile.toString())));
		JSONObject stored = new JSONObject(call("getApplicationProfile", new JSONArray())).getJSONObject("userProfile");
		assertEquals("Garage Nord", stored.getString("company"));
		assertEquals("0123", stored.getString("tel"));
	}
}
