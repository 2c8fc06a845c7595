package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Media jobs of the web UI: openMediaSystem + openAlbum (picker started, pick handed back), cropImage. */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerExecutorTest {

	/** The app, started for each test. */
	@Rule
	public final WebApp app = new WebApp();

	private ShadowActivity.IntentForResult startedForResult() throws Exception {
		ShadowActivity.IntentForResult started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			ShadowLooper.idleMainLooper();
			started = shadowOf(app.activity).getNextStartedActivityForResult();
			Thread.sleep(25);
		}
		return started;
	}

	@Test
	public void openAlbumStartsPickerAndReportsPickedFile() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		app.run("openMediaSystem", new JSONArray());
		assertTrue(app.events.event("MEDIA_STATE").contains("\"data\":1"));
		app.run("openAlbum", new JSONArray());
		ShadowActivity.IntentForResult started = startedForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals(1988, started.requestCode);
		File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "car.jpg");
		Files.write(picked.toPath(), new byte[] {1, 2, 3});
		shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		String result = app.events.event("MEDIA_RESULT");
		assertTrue(result, result.contains("\"data\":\"file://" + picked.getPath() + "\""));
	}

	@Test
	public void cropImageStartsSystemCropAndReportsMarkerFile() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "car.jpg");
		Files.write(photo.toPath(), new byte[] {1, 2, 3});
		app.run("cropImage", new JSONArray().put("file://" + photo.getPath()).put(300).put(200));
		ShadowActivity.IntentForResult started = startedForResult();
		assertEquals("com.android.camera.action.CROP", started.intent.getAction());
		assertEquals(300, started.intent.getIntExtra("outputX", 0));
		File marker = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(marker.toPath(), new byte[] {4});
		shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		String result = app.events.event("CROP_IMAGE_RESULT");
		assertTrue(result, result.contains("\"data\":\"file://" + marker.getPath() + "\""));
	}
}
