package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Permission job of the web UI: requestPermissions answers code 0 when all are granted. */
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
}
