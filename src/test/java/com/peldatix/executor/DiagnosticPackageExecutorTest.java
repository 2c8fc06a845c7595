package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.draronex.diagnostic.dpack.DiagnosticPackageService;
import com.draronex.diagnostic.dpack.InstallerUserState;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.packageinstall.PackageInstaller;
import app.storage.DiagnosisDirs;

import rennemex.PackageInfo2;
import rennemex.PackageServiceClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Local package job of the web UI over a package installed before the start (getLocalPackages),
 * and the uninstall rule the uninstallPackage job rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticPackageExecutorTest {

	private final List<String> events = new CopyOnWriteArrayList<>();
	private DiagnosticApplicationPlugin plugin;
	private MainActivity activity;

	@BeforeClass
	public static void noCloud() throws Exception {
		if (System.getProperty("draronex.server.url") == null) {
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				System.setProperty("draronex.server.url", "http://127.0.0.1:" + socket.getLocalPort());
			}
		}
	}

	/** The app started as MainActivityStartTest starts it; the web UI's event channel is captured. */
	@Before
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DeviceInfo.setSerialNo(app, "986690000001");
		install("DEMO_CAR", "en-US");
		// The app's own package service, bound as MainActivityStartTest binds it; it loads the tree.
		Intent bind = new Intent(PackageServiceClient.SERVICE_ACTION).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, DiagnosticPackageService.class),
				Robolectric.buildService(DiagnosticPackageService.class, bind).create().get().onBind(bind));
		// A context left by an earlier test's app (the field is static) is not this app's.
		BaseApplicationPlugin.draroNexContext = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 400 && activity.getApplicationPlugin() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		plugin = activity.getApplicationPlugin();
		plugin.execute("initJavascriptContext", new JSONArray(), new CallbackContext("events", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				if (result.getMessage() != null) events.add(text(result));
			}
		});
		for (int i = 0; i < 2400 && BaseApplicationPlugin.draroNexContext == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
	}

	/** Released as the app releases it on exit, so the next test starts a new app. */
	@After
	public void release() {
		activity.releaseResource();
	}

	private static String text(PluginResult result) {
		return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
	}

	/** The first event with this code the web UI got. */
	private String await(String code) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (String e : events) if (e.contains("\"code\":\"" + code + "\"")) return e;
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		throw new AssertionError(code + " not sent; events: " + events);
	}

	/** Runs an action as the web UI calls it; the returned list gets the answers it is sent. */
	private List<String> run(String action, JSONArray args) throws Exception {
		List<String> answers = new CopyOnWriteArrayList<>();
		plugin.execute(action, args, new CallbackContext(action, null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) answers.add(text(result));
			}
		});
		return answers;
	}

	private String answer(List<String> answers) throws Exception {
		for (int i = 0; i < 200 && answers.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertFalse("no answer", answers.isEmpty());
		return answers.get(0);
	}

	/** A package zip installed as PackageInstallerTest does it; the installer is returned. */
	private static PackageInstaller install(String model, String culture) throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication());
		BlockingQueue<DiagnosticPackageInstallerEventArguments> results = new ArrayBlockingQueue<>(1);
		PackageInstaller installer = new PackageInstaller(AppContext.getContext(), culture, null);
		installer.listeners.add(new IDiagnosticPackageInstallerListener() {
			@Override
			public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
				results.add(args);
			}

			@Override
			public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args) {
				results.add(args);
			}
		});
		File zip = new File(AppContext.getContext().getCacheDir(), model + ".zip");
		String dir = "Vehicles/DEMO/" + model + "/";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String[] entry : new String[][] {{dir, null}, {dir + "EN.cfg", "Demo " + model}, {dir + "V1.00/", null}, {dir + "V1.00/EN_DATA.MDB", "bytes"}}) {
				out.putNextEntry(new ZipEntry(entry[0]));
				if (entry[1] != null) out.write(entry[1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		PackageInfo2 remote = new PackageInfo2();
		remote.CodeNo = model;
		remote.Version = "V1.00";
		remote.LanguageCode = "EN";
		remote.AddTime = new Date();
		InstallerUserState state = InstallerUserState.build("draronex.dpack.install", 1, "T1", null);
		state.setRemotePackageInfo(remote);
		installer.install(zip.getAbsolutePath(), DiagnosisDirs.getDraronexDir(AppContext.getContext()) + "/Vehicles", state.toString(), false);
		assertEquals(Integer.valueOf(0), results.poll(20, TimeUnit.SECONDS).getErrorCode());
		return installer;
	}

	@Test
	public void getLocalPackagesListsOnlyRunnablePackages() throws Exception {
		// DEMO_CAR holds data only: no scan library and no links (those need a licence, which the
		// stand-in PackageTool refuses), so the package service's culture filter leaves it out.
		run("getLocalPackages", new JSONArray());
		assertEquals("{\"code\":\"LOCAL_PACKAGE_LIST\",\"data\":[],\"from\":\"PackageManager\"}", await("LOCAL_PACKAGE_LIST"));
	}

	@Test
	public void uninstallFindsPackageUnderTheShortCulture() throws Exception {
		// The package service runs with the short culture ("EN", as the app keeps it) while the
		// package lists its cultures in the long form ("en-US").
		PackageInstaller installer = install("DEMO_VAN", "EN");
		File van = new File(DiagnosisDirs.getDraronexDir(AppContext.getContext()), "Vehicles/DEMO/DEMO_VAN");
		PackageInstaller.InstallRequest uninstall = new PackageInstaller.InstallRequest();
		uninstall.appId = "{\"ids\":\"DEMO_VAN\",\"type\":false}";
		installer.enqueue(uninstall);
		for (int i = 0; i < 400 && van.exists(); i++) Thread.sleep(25);
		assertFalse(van.exists());
	}
}
