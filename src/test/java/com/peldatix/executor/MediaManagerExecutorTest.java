package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.peldatix.activity.CaptureActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

/**
 * Media jobs of the web UI: openMediaSystem + openAlbum (picker started, pick handed back),
 * closeMediaSystem, capturePhoto, scanBarcode, openFlashlight, cropImage, and the fault-light
 * query refused without a login.
 */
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

	@Test
	public void closeMediaSystemEndsTheSession() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		app.run("openMediaSystem", new JSONArray());
		app.events.event("MEDIA_STATE");
		app.events.messages.clear();
		app.run("closeMediaSystem", new JSONArray());
		assertTrue(app.events.event("MEDIA_STATE").contains("\"data\":0"));
		// Without a session the album is not opened.
		app.run("openAlbum", new JSONArray());
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
	}

	@Test
	public void capturePhotoStartsTheCameraAndReportsThePhoto() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, camera);
		// FileProvider keeps the roots it first saw (an earlier test's folders).
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		app.run("openMediaSystem", new JSONArray());
		app.events.event("MEDIA_STATE");
		app.run("capturePhoto", new JSONArray());
		ShadowActivity.IntentForResult started = startedForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(1987, started.requestCode);
		Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), output.getAuthority());
		File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
		Files.write(photo.toPath(), new byte[] {7});
		shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		String result = app.events.event("MEDIA_RESULT");
		assertTrue(result, result.contains("\"data\":\"file://" + photo.getPath() + "\""));
	}

	@Test
	public void scanBarcodeNeedsTheCameraThenStartsTheScanner() throws Exception {
		assertEquals("{\"code\":1,\"data\":[\"android.permission.CAMERA\"]}", app.run("scanBarcode", new JSONArray()).answer());
		assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		app.run("scanBarcode", new JSONArray());
		ShadowActivity.IntentForResult started = startedForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1989, started.requestCode);
	}

	@Test
	public void openFlashlightTogglesTheBackTorch() throws Exception {
		CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(cameras).addCamera("0", back);
		CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(front).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
		shadowOf(cameras).addCamera("1", front);
		assertEquals("true", app.run("openFlashlight", new JSONArray()).answer());
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		assertEquals("false", app.run("openFlashlight", new JSONArray()).answer());
		assertFalse(shadowOf(cameras).getTorchMode("0"));
	}

	@Test
	public void queryFaultLightIsRefusedWithoutLogin() throws Exception {
		String answer = app.run("queryFaultLight", new JSONArray().put(new JSONObject().put("code", "EPC"))).answer();
		assertTrue(answer, answer.contains("\"errorCode\":20001"));
	}
}
