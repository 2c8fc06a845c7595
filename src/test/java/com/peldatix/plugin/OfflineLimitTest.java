package com.peldatix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.settings.ClientConfig;
import com.draronex.settings.NetworkStateManager;
import com.peldatix.DiagnosticApplicationPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.PreferenceStore;

/**
 * The offline-use limit: the plugin counts whole days from the first offline report and from the
 * thirtieth day answers that offline use has run out; going online clears the count. The mode comes
 * from ClientConfig, as ProfileCenterExecutor passes it.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineLimitTest {
	private static final long DAY = 86400000L;

	private NetworkStateManager settings;
	private DiagnosticApplicationPlugin plugin;

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		settings = new NetworkStateManager(RuntimeEnvironment.getApplication());
		plugin = new DiagnosticApplicationPlugin();
		PreferenceStore.getInstance().putLong("OfflineStartTime", 0L);
	}

	private boolean expired() {
		ClientConfig clientConfig = settings.clientConfig;
		return plugin.offlineExpired(clientConfig.isOfflineMode() ? 0 : 1);
	}

	private void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setDefaultNetworkActive(false);
		shadowOf(cm).setActiveNetworkInfo(null);
		settings.networkCallback.onLost(null);
	}

	private long startTime() {
		return PreferenceStore.getInstance().preferences.getLong("OfflineStartTime", 0L);
	}

	@Test
	public void offlineUseRunsOutOnTheThirtiethDay() {
		settings.networkCallback.onAvailable(null);
		assertFalse(settings.clientConfig.isOfflineMode());
		assertFalse(expired());

		goOffline();
		assertTrue(settings.clientConfig.isOfflineMode());
		// the first offline report only starts the count
		assertFalse(expired());
		assertNotEquals(0L, startTime());

		PreferenceStore.getInstance().putLong("OfflineStartTime", System.currentTimeMillis() - 30 * DAY + 3600000L);
		assertFalse(expired());
		PreferenceStore.getInstance().putLong("OfflineStartTime", System.currentTimeMillis() - 30 * DAY);
		assertTrue(expired());
	}

	@Test
	public void goingOnlineClearsTheCount() {
		goOffline();
		expired();
		PreferenceStore.getInstance().putLong("OfflineStartTime", System.currentTimeMillis() - 40 * DAY);
		assertTrue(expired());

		settings.networkCallback.onAvailable(null);
		assertFalse(expired());
		assertEquals(0L, startTime());
	}

	@Test
	public void onlineStateIsReportedToThePage() {
		List<PluginResult> events = new ArrayList<>();
		plugin.initJavascriptContext(new CallbackContext("events", null) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				events.add(pluginResult);
			}
		}, new JSONArray());

		plugin.notifyUIDeviceNetworkState(true);

		JSONObject event = JSON.parseObject(events.get(events.size() - 1).getStrMessage());
		assertEquals("DEVICE_NETWORK_STATE", event.getString("code"));
		assertEquals(1, event.getIntValue("data"));
	}
}
