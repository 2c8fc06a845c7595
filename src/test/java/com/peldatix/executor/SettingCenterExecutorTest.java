package com.peldatix.executor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.peldatix.executor.WebApp.Web;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Local settings the web UI changes: volume and brightness, as percentages. */
@RunWith(RobolectricTestRunner.class)
public class SettingCenterExecutorTest {
	private final Web events = new Web();
	private ActionExecutorCenter center;

	@Before
	public void start() throws Exception {
		center = WebApp.boot(events);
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
}
