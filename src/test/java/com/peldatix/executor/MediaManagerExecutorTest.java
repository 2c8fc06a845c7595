package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Media jobs of the web UI: openMediaSystem + openAlbum (picker started, pick handed back), cropImage. */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerExecutorTest {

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

	private ShadowActivity.IntentForResult startedForResult() throws Exception {
		ShadowActivity.IntentForResult started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			ShadowLooper.idleMainLooper();
			started = shadowOf(activity).getNextStartedActivityForResult();
			Thread.sleep(25);
		}
		return started;
	}

	@Test
	public void openAlbumStartsPickerAndReportsPickedFile() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		run("openMediaSystem", new JSONArray());
		assertTrue(await("MEDIA_STATE").contains("\"data\":1"));
		run("openAlbum", new JSONArray());
		ShadowActivity.IntentForResult started = startedForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals(1988, started.requestCode);
		File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "car.jpg");
		Files.write(picked.toPath(), new byte[] {1, 2, 3});
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		String result = await("MEDIA_RESULT");
		assertTrue(result, result.contains("\"data\":\"file://" + picked.getPath() + "\""));
	}

	@Test
	public void cropImageStartsSystemCropAndReportsMarkerFile() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "car.jpg");
		Files.write(photo.toPath(), new byte[] {1, 2, 3});
		run("cropImage", new JSONArray().put("file://" + photo.getPath()).put(300).put(200));
		ShadowActivity.IntentForResult started = startedForResult();
		assertEquals("com.android.camera.action.CROP", started.intent.getAction());
		assertEquals(300, started.intent.getIntExtra("outputX", 0));
		File marker = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(marker.toPath(), new byte[] {4});
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		String result = await("CROP_IMAGE_RESULT");
		assertTrue(result, result.contains("\"data\":\"file://" + marker.getPath() + "\""));
	}
}
