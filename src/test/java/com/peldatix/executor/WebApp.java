package com.peldatix.executor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.packageinstall.PackageInstaller;

import com.draronex.diagnostic.dpack.DiagnosticPackageService;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.ProfileManager;
import com.peldatix.MainActivity;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.ralmezo.ANYMOBIL.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cloud.CloudServer;
import prefs.PreferenceStore;
import rennemex.PackageServiceClient;

/**
 * The app started as MainActivityStartTest starts it, with the web UI's side of its calls: the
 * executor tests of this package run their jobs on it (as a rule: started before each test,
 * released after it). Also the cloud stand-in the start tests use.
 */
public class WebApp extends ExternalResource {

	/** The web side of one call: what the plugin sends back on it. */
	static class Web extends CallbackContext {
		final List<String> messages = new CopyOnWriteArrayList<>();

		Web() {
			super("web", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			if (result.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) return;
			try {
				// A text reply arrives JSON-quoted; the web side gets the text.
				Object message = new JSONTokener(result.getMessage()).nextValue();
				messages.add(message instanceof String ? (String) message : result.getMessage());
			} catch (JSONException e) {
				messages.add(result.getMessage());
			}
		}

		/** The first message with this part. */
		String await(String part) throws InterruptedException {
			for (int i = 0; i < 800; i++) {
				for (String message : messages) if (message.contains(part)) return message;
				ShadowLooper.idleMainLooper();
				Thread.sleep(25);
			}
			throw new AssertionError("no reply with " + part + " in " + messages);
		}

		/** The first answer. */
		String answer() throws InterruptedException {
			return await("");
		}

		/** The first event with this code the web UI got. */
		String event(String code) throws InterruptedException {
			return await("\"code\":\"" + code + "\"");
		}
	}

	/** The global events the web UI gets. */
	final Web events;
	MainActivity activity;
	BaseApplicationPlugin plugin;

	WebApp() {
		this(new Web());
	}

	WebApp(Web events) {
		this.events = events;
	}

	/** Starts the app (without a cloud if none is set). */
	@Override
	protected void before() throws Exception {
		if (System.getProperty("draronex.server.url") == null) {
			// No cloud: a closed port on this machine.
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				System.setProperty("draronex.server.url", "http://127.0.0.1:" + socket.getLocalPort());
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		// The app's own package service, bound as MainActivityStartTest binds it; it loads the tree
		// (with an installer of its own: the installer reports to the service that made it).
		PackageInstaller.instance = null;
		Intent bind = new Intent(PackageServiceClient.SERVICE_ACTION).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, DiagnosticPackageService.class),
				Robolectric.buildService(DiagnosticPackageService.class, bind).create().get().onBind(bind));
		// A context, cached profile or preferences left by an earlier test's app (static fields) are
		// not this app's.
		PreferenceStore.getInstance().preferences.edit().clear().commit();
		DeviceInfo.setSerialNo(app, "986690000001");
		BaseApplicationPlugin.draroNexContext = null;
		AdasProfileStore.profile = null;
		ProfileManager.instance = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		plugin = attach(activity, events);
	}

	/**
	 * The plugin of the loaded UI page (Cordova makes the plugin anew when it loads a page), with
	 * the web UI's event callback in place.
	 */
	static BaseApplicationPlugin attach(MainActivity activity, CallbackContext events) throws Exception {
		for (int i = 0; i < 1200 && (BaseApplicationPlugin.draroNexContext == null || activity.getApplicationPlugin() == null
				|| !(activity.findViewById(R.id.wv_container) instanceof FrameLayout container && container.getChildCount() > 0
						&& shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl() != null)); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertNotNull(BaseApplicationPlugin.draroNexContext);
		BaseApplicationPlugin plugin = activity.getApplicationPlugin();
		plugin.execute("initJavascriptContext", new JSONArray(), events);
		// the callback is kept by a pool thread: events sent before it is in place are lost
		for (int i = 0; i < 400 && plugin.eventCallbackContext != events; i++) Thread.sleep(25);
		return plugin;
	}

	/** Released as the app releases it on exit, so the next test starts a new app. */
	@Override
	protected void after() {
		activity.releaseResource();
		closeWindows();
	}

	/**
	 * Takes down every window the app left up, as the end of its process does. A layout pass of
	 * one left up (the start activity's keyboard watch reads the display) could otherwise run while
	 * the next test's app is being made, when there is no app to read it from.
	 */
	public static void closeWindows() {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) windows.removeView(windows.getRootView(name), true);
	}

	/** Starts the app and returns the action center built as the plugin builds it. */
	static ActionExecutorCenter boot(Web events) throws Exception {
		WebApp app = new WebApp(events);
		app.before();
		return new ActionExecutorCenter(app.plugin.cordova);
	}

	/** Runs an action as the web UI calls it, through the plugin; the returned callback gets its answers. */
	Web run(String action, JSONArray args) throws Exception {
		Web answers = new Web();
		plugin.execute(action, args, answers);
		return answers;
	}

	/** The cloud stand-in on 127.0.0.1, working on a copy of its seed data in the given folder. */
	public static CloudServer cloud(Path data) throws Exception {
		seed(data);
		return new CloudServer(data, 0).start().useAsServer();
	}

	/** Copies the cloud stand-in's seed data into the given folder. */
	static void seed(Path data) throws Exception {
		try (Stream<Path> seed = Files.walk(Paths.get("stubs/cloud/data"))) {
			for (Path from : (Iterable<Path>) seed::iterator) {
				Path to = data.resolve(Paths.get("stubs/cloud/data").relativize(from).toString());
				if (Files.isDirectory(from)) Files.createDirectories(to);
				else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
