package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;

import com.peldatix.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Common jobs of the web UI: getAppCache / clearAppCache, enterMainPage, openApp,
 * launchMainActivity, finishApp (its first press), showSystemUpgrade, printPdf.
 */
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
		// this app's own start page (dialogs of the apps of earlier tests are kept by the shadow)
		Dialog startPage = ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> ((ContextWrapper) dialog.getContext()).getBaseContext() == app.activity).findFirst().get();
		assertTrue(startPage.isShowing());
		app.run("enterMainPage", new JSONArray());
		for (int i = 0; i < 800 && startPage.isShowing(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertFalse(startPage.isShowing());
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

	@Test
	public void launchMainActivityStartsAnInstalledAppOnly() throws Exception {
		String own = RuntimeEnvironment.getApplication().getPackageName();
		assertEquals("1", app.run("launchMainActivity", new JSONArray().put(own)).answer());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (started != null && !Intent.ACTION_MAIN.equals(started.getAction())) {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("0", app.run("launchMainActivity", new JSONArray().put("com.example.absent")).answer());
	}

	@Test
	public void finishAppFirstAsksToPressAgain() throws Exception {
		app.run("finishApp", new JSONArray());
		String message = app.events.event("APP_MESSAGE");
		assertTrue(message, message.contains("\"toastText\":\"R.text.PRESS_AGAIN_TO_EXIT\""));
		assertFalse(app.activity.isFinishing());
	}

	@Test
	public void showSystemUpgradeAsksNoOtaServiceOnThisDevice() throws Exception {
		// Only the maker's own devices have the OTA service; here every device is a "wild" one.
		Files.write(new File(Environment.getExternalStorageDirectory(), "update.txt").toPath(), new byte[] {1});
		app.run("showSystemUpgrade", new JSONArray());
		Thread.sleep(500);
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertFalse("com.android.draronex.otastatus".equals(sent.getAction()));
		}
	}

	@Test
	public void printPdfWritesThePageShown() throws Exception {
		File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "print/page.pdf");
		app.run("printPdf", new JSONArray().put(pdf.getPath()).put(1).put(true));
		JSONObject printed = new JSONObject(app.events.event("PRINT_PDF_RESULT")).getJSONObject("data");
		assertTrue(printed.getBoolean("state"));
		assertEquals(pdf.getPath(), printed.getString("filePath"));
		// the UI page's heading
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("(ANYMOBIL) Tj"));
	}
}
