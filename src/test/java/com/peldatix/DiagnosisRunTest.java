package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.draronex.diagnostic.dpack.DiagnosticPackageService;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.ProfileManager;
import com.peldatix.executor.WebApp;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.ralmezo.ANYMOBIL.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import app.packageinstall.PackageInstaller;
import app.profile.LocalPackageInstallerTask;
import app.profile.ProgressListener;
import app.service.ServiceDispatcher;
import app.storage.DiagnosisDirs;
import cloud.CloudServer;
import engine.Vci;
import rennemex.PackageServiceClient;

/**
 * A package run end to end: the package laid out before the start by the local-package installer,
 * the VCI stand-in paired over Bluetooth, one start as MainActivityStartTest does it; then the web
 * UI's plugin actions run the package (its licence is not granted, so the engine loads nothing)
 * and read the VCI's firmware version.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisRunTest {

	private static CloudServer cloud;

	@BeforeClass
	public static void cloud() throws Exception {
		cloud = WebApp.cloud(Paths.get("target/cloud-data"));
	}

	@AfterClass
	public static void stopCloud() {
		cloud.stop();
		Vci.unplug();
	}

	/** The app's windows go as its process would. */
	@After
	public void stop() {
		WebApp.closeWindows();
	}

	private final StringBuffer events = new StringBuffer();
	private final CallbackContext web = new CallbackContext("web", null) {
		@Override
		public void sendPluginResult(PluginResult result) {
			events.append(result.getMessage()).append('\n');
		}
	};

	@Test
	public void unlicensedPackageIsRefused() throws Exception {
		BaseApplicationPlugin plugin = startApp();

		// Run: args package id, the prepare type, then parameters. Its id ends in _DEMO (runs with
		// no user logged in).
		events.setLength(0);
		plugin.execute("runDiagnosticPackageEx", new JSONArray().put("CAR_DEMO").put("0"), web);
		waitFor(() -> events.indexOf("DIAGNOSTIC_DATA") >= 0);
		System.out.println("[run] web UI received:\n" + events);
		// The engine loads no package whose licence does not check out: the failed load's frame
		// ends the run at once, with the plain end message and no screen of the package.
		JSONObject end = diagnosticData();
		assertEquals("CAR_DEMO", end.getString("appId"));
		assertEquals(14, end.getInt("code"));
		JSONObject body = new JSONObject(end.getString("body"));
		assertEquals(0, body.getInt("errorCode"));
		assertEquals("R.text.DIAGNOSEEND", body.getString("errorText"));
		assertEquals(-1, body.getInt("reportId"));
		assertEquals(events.toString(), 1, events.toString().split("DIAGNOSTIC_DATA", -1).length - 1);
	}

	/**
	 * Two packages run one after the other, each several times: each run asks the package service
	 * again, its answer reaches the runner, and the refused run's end stops its session (the DAVM
	 * service holds none after it).
	 */
	@Test
	public void runsInARowEachEnd() throws Exception {
		BaseApplicationPlugin plugin = startApp();
		ServiceDispatcher davm = (ServiceDispatcher) BaseApplicationPlugin.draroNexContext.dummyService.serviceWrapper.serviceInterface;
		for (int round = 0; round < 3; round++) {
			for (String id : new String[] { "CAR_DEMO", "VAN_DEMO" }) {
				for (String action : new String[] { "runDiagnosticPackageEx", "runDiagnosticPackage" }) {
					events.setLength(0);
					plugin.execute(action, new JSONArray().put(id).put("0"), web);
					waitFor(() -> events.indexOf("DIAGNOSTIC_DATA") >= 0);
					assertEquals(action, 14, diagnosticData().getInt("code"));
					assertNull(action + " " + id, davm.worker);
				}
			}
		}
	}

	/** The package installed, the package service bound and one start; returns the web UI's plugin. */
	private BaseApplicationPlugin startApp() throws Exception {
		if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Vci.pairBluetooth();
		DeviceInfo.setSerialNo(app, Vci.plugged().serialNumber);

		// The packages (each with its entry library libscan.so) laid out by the code's own installer.
		AppContext.init(app);
		File diagnosis = new File(app.getExternalFilesDir(null), "Diagnosis");
		diagnosis.mkdirs();
		for (String id : new String[] { "CAR_DEMO", "VAN_DEMO" }) {
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(diagnosis, id + ".zip")))) {
				put(out, "Vehicles/DEMO/" + id + "/EN.cfg", "Demo " + id);
				put(out, "Vehicles/DEMO/" + id + "/V1.00/EN.cfg", "Demo " + id);
				put(out, "Vehicles/DEMO/" + id + "/V1.00/EN_DATA.MDB", "data");
				put(out, "Vehicles/DEMO/" + id + "/V1.00/libscan.so", "");
			}
		}
		new LocalPackageInstallerTask(new ProgressListener() {
			@Override public void onMessage(String title, String message) { }
			@Override public void onProgress(int phase, int percentage) { }
			@Override public void onResult(int phase, Object result) { }
			@Override public void onComplete() { }
		}).run();
		assertTrue(new File(DiagnosisDirs.getDraronexDir(app), "Vehicles/DEMO/VAN_DEMO/V1.00/libscan.so").isFile());

		// One start; the package service (bound as Android would) reads the installed packages.
		// The installer (and its package cache) is one per process; a test before may have made it.
		PackageInstaller.instance = null;
		Intent bind = new Intent(PackageServiceClient.SERVICE_ACTION).setPackage(app.getPackageName());
		DiagnosticPackageService service = Robolectric.buildService(DiagnosticPackageService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, DiagnosticPackageService.class), service.onBind(bind));
		waitFor(() -> service.serviceImpl.getPackageInstaller().cache.loaded.get());
		// The context is built afresh by this start (a test before may have left one).
		BaseApplicationPlugin.draroNexContext = null;
		ProfileManager.instance = null;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> {
			FrameLayout c = activity.findViewById(R.id.wv_container);
			return BaseApplicationPlugin.draroNexContext != null && c != null && c.getChildCount() > 0
					&& shadowOf((WebView) c.getChildAt(0)).getLastLoadedUrl() != null;
		});
		assertNotNull(BaseApplicationPlugin.draroNexContext);
		BaseApplicationPlugin plugin = activity.getApplicationPlugin();
		plugin.execute("initJavascriptContext", new JSONArray(), web);
		plugin.execute("enterMainPage", new JSONArray(), web);
		idle(20);
		return plugin;
	}

	/** The data of the DIAGNOSTIC_DATA event the web UI received. */
	private JSONObject diagnosticData() throws Exception {
		for (String line : events.toString().split("\n")) {
			if (!line.startsWith("\"{")) continue;
			JSONObject event = new JSONObject(new JSONArray("[" + line + "]").getString(0));
			if (event.getString("code").equals("DIAGNOSTIC_DATA")) return event.getJSONObject("data");
		}
		throw new AssertionError("no DIAGNOSTIC_DATA in:\n" + events);
	}

	private static void put(ZipOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}

	/**
	 * The app's clock is paused: it is moved on as the time passes, since the package service's
	 * notifier polls its answer queue every 10 ms of that clock.
	 */
	private static void idle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	private interface Check {
		boolean done() throws Exception;
	}

	private static void waitFor(Check check) throws Exception {
		long deadline = System.currentTimeMillis() + 60_000;
		while (!check.done() && System.currentTimeMillis() < deadline) idle(1);
		idle(10);
	}
}
