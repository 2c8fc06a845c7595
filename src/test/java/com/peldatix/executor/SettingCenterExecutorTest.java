package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.draronex.diagnostic.fwcom.bt.BluetoothUtils;

import com.peldatix.executor.WebApp.Web;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Local settings the web UI reads and changes: volume and brightness, as percentages; the device
 * model; the system settings pages it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingCenterExecutorTest {
	private final Web events = new Web();
	private ActionExecutorCenter center;
	private WebApp app;

	@Before
	public void start() throws Exception {
		app = new WebApp(events);
		app.before();
		center = new ActionExecutorCenter(app.plugin.cordova);
	}

	/** The app's windows go as its process would. */
	@After
	public void stop() {
		WebApp.closeWindows();
	}

	@Test
	public void setVolumeThenGetVolumeInPercent() throws Exception {
		center.execute("setVolume", new JSONArray().put("60"), new Web());
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		for (int i = 0; i < 100 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 9; i++) Thread.sleep(20);
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		center.execute("getVolume", new JSONArray(), new Web());
		assertEquals(60f, Float.parseFloat(new JSONObject(events.await("GET_VOLUME_INFO_EVENT")).getString("data")), 0.01f);
	}

	@Test
	public void setBrightnessWritesTheSystemSetting() throws Exception {
		center.execute("setBrightness", new JSONArray().put(50), new Web());
		ShadowLooper.idleMainLooper();
		assertEquals(127, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void getBrightnessGivesTheWindowBrightnessInPercent() throws Exception {
		WindowManager.LayoutParams attributes = app.activity.getWindow().getAttributes();
		attributes.screenBrightness = 0.4f;
		app.activity.getWindow().setAttributes(attributes);
		center.execute("getBrightness", new JSONArray(), new Web());
		assertEquals(40f, Float.parseFloat(new JSONObject(events.await("GET_BRIGHTNESS_INFO_EVENT")).getString("data")), 0.01f);
	}

	@Test
	public void getDeviceModelIsEmptyWithoutTheUsbModeNode() throws Exception {
		// The model is the OTG mode the maker's devices show in /sys; this host has none.
		center.execute("getDeviceModel", new JSONArray(), new Web());
		assertEquals("", new JSONObject(events.await("GET_DEVICE_MODEL_EVENT")).getString("data"));
	}

	@Test
	public void openSystemSettingsOpensTheWifiPage() throws Exception {
		Web web = new Web();
		center.execute("openSystemSettings", new JSONArray().put("WIFI-15"), web);
		assertEquals("1", web.answer());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void openSystemSettingsAsksToTurnBluetoothOn() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothUtils.mAdapter).setEnabled(false);
		Web web = new Web();
		center.execute("openSystemSettings", new JSONArray().put("BLUETOOTH"), web);
		assertEquals("1", web.answer());
		ShadowActivity.IntentForResult asked = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
	}
}
