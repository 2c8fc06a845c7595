package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.draronex.diagnostic.dpack.DiagnosticPackageService;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.peldatix.executor.WebApp;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.ralmezo.ANYMOBIL.R;

import java.nio.file.Paths;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.storage.UiDirs;
import cloud.CloudServer;
import rennemex.PackageServiceClient;

/**
 * The start, as Android does it: the manifest's Application, then the launcher activity. The start
 * page runs its boot tasks (the embedded UI package is installed among them), builds the DraroNex
 * context and loads the UI package's index.html; then, as the stand-in UI page does, the web side
 * calls initJavascriptContext and enterMainPage. It is also the README's start command
 * (-Dapp.log=true prints the app's log): it prints what the start reached. The cloud is its
 * stand-in (stubs/cloud) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	private static CloudServer cloud;

	@BeforeClass
	public static void cloud() throws Exception {
		cloud = WebApp.cloud(Paths.get("target/cloud-data"));
		System.out.println("[start] cloud stand-in: " + cloud.getBaseUrl());
	}

	@AfterClass
	public static void stopCloud() {
		cloud.stop();
	}

	/** The app's windows go as its process would. */
	@After
	public void stop() {
		WebApp.closeWindows();
	}

	@Test
	public void startRunsBootTasksAndLoadsUi() throws Exception {
		if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof DraroNexApp);
		// Android binds the app's own package service; Robolectric is told which binder that is.
		Intent bind = new Intent(PackageServiceClient.SERVICE_ACTION).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, DiagnosticPackageService.class),
				Robolectric.buildService(DiagnosticPackageService.class, bind).create().get().onBind(bind));

		// A device bound before: its serial number is kept where the binding stores it.
		DeviceInfo.setSerialNo(app, System.getProperty("device.serial", "986690000001"));

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		System.out.println("[start] start page shown: " + activity.getClass().getName());
		FrameLayout container = activity.findViewById(R.id.wv_container);
		long deadline = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < deadline && (container == null || container.getChildCount() == 0
				|| shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl() == null)) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			container = activity.findViewById(R.id.wv_container);
		}
		// The context is built by the boot chain's last step, after every boot task ended.
		assertNotNull(BaseApplicationPlugin.draroNexContext);
		System.out.println("[start] boot tasks done, context: " + BaseApplicationPlugin.draroNexContext.getClass().getName());
		String url = shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl();
		System.out.println("[start] UI loaded: " + url);
		assertEquals("file://" + UiDirs.findLatestVersionDir(UiDirs.getUiDir(app)) + "/index.html", url);

		// What the stand-in UI page does once Cordova is ready.
		StringBuilder events = new StringBuilder();
		CallbackContext web = new CallbackContext("web", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				events.append(result.getMessage()).append('\n');
			}
		};
		BaseApplicationPlugin plugin = activity.getApplicationPlugin();
		plugin.execute("initJavascriptContext", new JSONArray(), web);
		plugin.execute("enterMainPage", new JSONArray(), web);
		// Back in the foreground, the app pushes its state to the web UI.
		controller.pause().resume();
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		System.out.println("[start] events sent to the web UI:\n" + events);
		assertTrue(url.endsWith("/index.html"));
	}
}
