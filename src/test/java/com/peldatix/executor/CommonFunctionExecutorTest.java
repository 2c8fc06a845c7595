package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Common jobs of the web UI: getAppCache / clearAppCache, enterMainPage, openApp. */
@RunWith(RobolectricTestRunner.class)
public class CommonFunctionExecutorTest {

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
	public void getAppCacheCountsRecordsAndClearAppCacheRemovesThem() throws Exception {
		File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "diag.log");
		Files.write(log.toPath(), new byte[100]);
		String size = answer(run("getAppCache", new JSONArray()));
		assertTrue(size, size.startsWith("{\"errorCode\":0,\"result\":100,"));
		assertEquals("{\"errorCode\":0,\"result\":true,\"success\":true}", answer(run("clearAppCache", new JSONArray())));
		assertFalse(log.exists());
	}

	@Test
	public void getAppCacheIsZeroWithoutRecords() throws Exception {
		Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.bin").toPath(), new byte[100]);
		for (File f : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) if (f.getName().endsWith(".log")) f.delete();
		assertEquals("{\"errorCode\":0,\"result\":0,\"success\":true}", answer(run("getAppCache", new JSONArray())));
	}

	@Test
	public void enterMainPageHidesStartPage() throws Exception {
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		run("enterMainPage", new JSONArray());
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void openAppStartsSystemSettings() throws Exception {
		run("openApp", new JSONArray().put("SystemSettings"));
		Intent started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			Thread.sleep(25);
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null && !"android.settings.SETTINGS".equals(started.getAction())) started = null;
		}
		assertEquals("android.settings.SETTINGS", started.getAction());
	}
}
