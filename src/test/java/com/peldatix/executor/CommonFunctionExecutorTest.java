package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Common jobs of the web UI: getAppCache / clearAppCache, enterMainPage, openApp. */
@RunWith(RobolectricTestRunner.class)
public class CommonFunctionExecutorTest {

	/** The app, started for each test. */
	@Rule
	public final WebApp app = new WebApp();

	@Test
	public void getAppCacheCountsRecordsAndClearAppCacheRemovesThem() throws Exception {
		File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "diag.log");
		Files.write(log.toPath(), new byte[100]);
		String size = app.run("getAppCache", new JSONArray()).answer();
		assertTrue(size, size.startsWith("{\"errorCode\":0,\"result\":100,"));
		assertEquals("{\"errorCode\":0,\"result\":true,\"success\":true}", app.run("clearAppCache", new JSONArray()).answer());
		assertFalse(log.exists());
	}

	@Test
	public void getAppCacheIsZeroWithoutRecords() throws Exception {
		Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.bin").toPath(), new byte[100]);
		for (File f : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) if (f.getName().endsWith(".log")) f.delete();
		assertEquals("{\"errorCode\":0,\"result\":0,\"success\":true}", app.run("getAppCache", new JSONArray()).answer());
	}

	@Test
	public void enterMainPageHidesStartPage() throws Exception {
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		app.run("enterMainPage", new JSONArray());
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void openAppStartsSystemSettings() throws Exception {
		app.run("openApp", new JSONArray().put("SystemSettings"));
		Intent started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			Thread.sleep(25);
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null && !"android.settings.SETTINGS".equals(started.getAction())) started = null;
		}
		assertEquals("android.settings.SETTINGS", started.getAction());
	}
}
