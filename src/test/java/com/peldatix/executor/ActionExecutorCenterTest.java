package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.diagnostic.framework.AppContext;
import com.peldatix.MainActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Actions reach their executor through ActionExecutorCenter as the plugin calls it, and the answer
 * goes back on the action's own callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionExecutorCenterTest {
	private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
	private MainActivity activity;
	private ActionExecutorCenter center;
	private CallbackContext callback;

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(MainActivity.class).get();
		center = new ActionExecutorCenter(new CordovaInterfaceImpl(activity));
		callback = new CallbackContext("cb1", null) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				results.add(pluginResult);
			}
		};
	}

	@Test
	public void screenOrientationTurnsTheScreenAndAnswers() throws Exception {
		assertTrue(center.execute("screenOrientation", new JSONArray("[true]"), callback));

		PluginResult result = results.poll(5, TimeUnit.SECONDS);
		assertNotNull(result);
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		OperatingResult answer = JSON.parseObject(result.getStrMessage(), OperatingResult.class);
		assertEquals(0, answer.ErrorCode);
		assertEquals(Boolean.TRUE, answer.Result);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void unknownActionIsRefusedWithoutAnswer() throws Exception {
		assertFalse(center.execute("noSuchAction", new JSONArray(), callback));
		assertNull(results.poll(200, TimeUnit.MILLISECONDS));
	}
}
