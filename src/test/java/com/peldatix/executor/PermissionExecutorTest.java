package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Permission job of the web UI: requestPermissions answers code 0 when all are granted. */
@RunWith(RobolectricTestRunner.class)
public class PermissionExecutorTest {

	private final List<String> events = new CopyOnWriteArrayList<>();
	private DiagnosticApplicationPlugin plugin;
	private MainActivity activity;

	@BeforeClass
	public static void noCloud() throws Exception {
		if (System.getProperty("draronex.server.url") == null) {
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				System.setProperty("draronex.server.url", "http://127.0.0.1:" + socket.getLocalPort());
			}
		}
	}

	/** The app started as MainActivityStartTest starts it; the web UI's event channel is captured. */
	@Before
	public void start() throws Exception {
		// A context left by an earlier test's app (the field is static) is not this app's.
		BaseApplicationPlugin.draroNexContext = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 400 && activity.getApplicationPlugin() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		plugin = activity.getApplicationPlugin();
		plugin.execute("initJavascriptContext", new JSONArray(), new CallbackContext("events", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				if (result.getMessage() != null) events.add(text(result));
			}
		});
	}

	/** Released as the app releases it on exit, so the next test starts a new app. */
	@After
	public void release() {
		activity.releaseResource();
	}

	private static String text(PluginResult result) {
		return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
	}

	/** The first event with this code the web UI got. */
	private String await(String code) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (String e : events) if (e.contains("\"code\":\"" + code + "\"")) return e;
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		throw new AssertionError(code + " not sent; events: " + events);
	}

	/** Runs an action as the web UI calls it; the returned list gets the answers it is sent. */
	private List<String> run(String action, JSONArray args) throws Exception {
		List<String> answers = new CopyOnWriteArrayList<>();
		plugin.execute(action, args, new CallbackContext(action, null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) answers.add(text(result));
			}
		});
		return answers;
	}

	private String answer(List<String> answers) throws Exception {
		for (int i = 0; i < 200 && answers.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertFalse("no answer", answers.isEmpty());
		return answers.get(0);
	}

	@Test
	public void requestPermissionsAnswersOkWhenGranted() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		String ok = answer(run("requestPermissions", new JSONArray().put(new JSONArray().put(Manifest.permission.CAMERA))));
		assertEquals("{\"code\":0}", ok);
	}
}
