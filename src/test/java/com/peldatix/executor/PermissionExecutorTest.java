package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.Settings;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Permission jobs of the web UI: requestPermissions answers code 0 when all are granted;
 * startPermissionActivity opens the app's settings page and answers from what is granted on return.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionExecutorTest {

	/** The app, started for each test. */
	@Rule
	public final WebApp app = new WebApp();

	@Test
	public void requestPermissionsAnswersOkWhenGranted() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		String ok = app.run("requestPermissions", new JSONArray().put(new JSONArray().put(Manifest.permission.CAMERA))).answer();
		assertEquals("{\"code\":0}", ok);
	}

	@Test
	public void startPermissionActivityAnswersFromTheSettingsPage() throws Exception {
		WebApp.Web refused = app.run("startPermissionActivity", new JSONArray().put(Manifest.permission.CAMERA));
		ShadowActivity.IntentForResult page = settingsPage();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.intent.getAction());
		assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), page.intent.getData().toString());
		shadowOf(app.activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
		assertEquals("{\"code\":1,\"permissions\":[\"android.permission.CAMERA\"]}", refused.answer());

		WebApp.Web granted = app.run("startPermissionActivity", new JSONArray().put(Manifest.permission.CAMERA));
		page = settingsPage();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(app.activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
		assertEquals("{\"code\":0}", granted.answer());
	}

	private ShadowActivity.IntentForResult settingsPage() throws Exception {
		ShadowActivity.IntentForResult page = null;
		for (int i = 0; i < 200 && page == null; i++) {
			ShadowLooper.idleMainLooper();
			page = shadowOf(app.activity).getNextStartedActivityForResult();
			Thread.sleep(25);
		}
		return page;
	}
}
