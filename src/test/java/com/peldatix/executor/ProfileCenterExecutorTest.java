package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.FileCache;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ComponentNameMapper;
import com.peldatix.executor.WebApp.Web;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.archive.FileUtils;
import app.storage.ConfigPaths;
import widget.StringCodec;

/**
 * The application profile the web UI reads and the user part it writes back; the component
 * names per culture.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileCenterExecutorTest {
	private final Web events = new Web();
	private ActionExecutorCenter center;

	@Before
	public void start() throws Exception {
		center = WebApp.boot(events);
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

	/** The app's windows go as its process would. */
	@After
	public void stop() {
		WebApp.closeWindows();
	}

	@Test
	public void getApplicationProfileGivesTheStoredProfile() throws Exception {
		JSONObject profile = new JSONObject(call("getApplicationProfile", new JSONArray()));
		JSONObject user = profile.getJSONObject("userProfile");
		assertEquals("en-US", user.getString("culture"));
		assertEquals("Old", user.getString("company"));
	}

	@Test
	public void getApplicationProfileAnswersWhenTheClientConfigHasNoCultures() throws Exception {
		// a client config the sync cached without a culture list
		FileCache.get(AppContext.getContext()).putAsString("ConfigContentCache", "{}");
		assertTrue(AdasProfileStore.saveProfile(ApplicationProfile.fromJSON(
				"{\"userProfile\":{\"culture\":\"en-US\"},\"modelProfile\":{}}")));
		JSONObject profile = new JSONObject(call("getApplicationProfile", new JSONArray()));
		assertEquals("en-US", profile.getJSONObject("userProfile").getString("culture"));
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

	@Test
	public void getComponentConfigGivesTheStoredComponentNames() throws Exception {
		// cmpnt.cfg as the client-config sync stores it (encoded); the map is read once.
		ComponentNameMapper.cultureNameMap = null;
		FileUtils.writeFile(ConfigPaths.resolveConfigFile(AppContext.getContext(), "cmpnt.cfg"),
				StringCodec.encode("{\"en-US\":{\"ECM\":\"Engine\"}}"));
		center.execute("getComponentConfig", new JSONArray(), new Web());
		JSONObject names = new JSONObject(events.await("GET_COMPONENT_CONFIG")).getJSONObject("data");
		assertEquals("Engine", names.getJSONObject("en-US").getString("ECM"));
	}
}
