package com.peldatix.executor;

import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.waitFor;
import static com.peldatix.executor.Upgrade4DiagnosisExecutorTest.web;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cloud.CloudServer;
import com.peldatix.DraroNexApp;
import com.peldatix.plugin.BaseApplicationPlugin;

/**
 * The app-version check as the web UI calls it, on a started app whose member is signed in, with
 * a newer app build (version code 2, name 1.0.1) on the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Upgrade4AppExecutorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	CloudServer cloud;
	BaseApplicationPlugin plugin;
	final StringBuffer events = new StringBuffer();

	@Before
	public void setUp() throws Exception {
		cloud = Upgrade4DiagnosisExecutorTest.startedApp(folder.newFolder("cloud").toPath(), data -> {
			try {
				Files.createDirectories(data.resolve("app"));
				Files.write(data.resolve("app/2_1.0.1.apk"), "apk".getBytes(StandardCharsets.UTF_8));
				return true;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, started -> plugin = started, events);
	}

	@After
	public void tearDown() {
		Upgrade4DiagnosisExecutorTest.stopApp(cloud, plugin);
	}

	@Test
	public void newerBuildIsOffered() throws Exception {
		// the device's login that the member's login asks for answers a paid service set only when this test lets it
		cloud.allowActivation(true);
		plugin.execute("memberLogin", new JSONArray("[{\"Email\":\"tech@workshop.test\",\"Password\":\"secret-1\"}]"), web(events));
		assertTrue(events.toString(), waitFor(events, "LOGIN_RESULT"));
		// the member is stored just after the login's answer; without it the check is refused
		for (int i = 0; i < 400 && ((DraroNexApp) RuntimeEnvironment.getApplication()).settings.user == null; i++) TimeUnit.MILLISECONDS.sleep(25);
		// The check that follows the first login comes 10 s later (the app's clock).
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(events.toString(), waitFor(events, "NEW_APP_PREPARED"));
		// a request made while that check's thread is still stopping is dropped with it
		for (int i = 0; i < 200 && BaseApplicationPlugin.draroNexContext.updaterManager.thread.isAlive(); i++) TimeUnit.MILLISECONDS.sleep(25);
		events.setLength(0);

		plugin.execute("checkUpdateVersionInfo", new JSONArray(), web(events));
		assertTrue(events.toString(), waitFor(events, "NEW_APP_PREPARED"));
		String event = events.substring(events.indexOf("NEW_APP_PREPARED"));
		assertTrue(event, event.contains("1.0.1") && event.contains("2_1.0.1.apk"));
	}

	@Test
	public void checkAppVersionFromGooglePlayOpensTheAppsStorePage() throws Exception {
		StringBuffer answer = new StringBuffer();
		plugin.execute("checkAppVersionFromGooglePlay", new JSONArray(), web(answer));
		assertTrue(answer.toString(), waitFor(answer, "true"));
		android.content.Intent page = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		org.junit.Assert.assertEquals(android.content.Intent.ACTION_VIEW, page.getAction());
		org.junit.Assert.assertEquals("https://play.google.com/store/apps/details?id=com.ralmezo.ANYMOBIL", page.getDataString());
	}
}
