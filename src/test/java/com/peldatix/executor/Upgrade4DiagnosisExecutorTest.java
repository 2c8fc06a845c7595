package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import app.packageinstall.PackageInstaller;

import com.alibaba.fastjson.JSONObject;
import com.draronex.dcloud.base.ServiceBase;
import com.draronex.dcloud.service.AuthSvc2;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.dpack.DiagnosticPackageService;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.DeviceInfo2;
import com.peldatix.MainActivity;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.ProfileManager;
import com.peldatix.DraroNexApp;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.storage.DiagnosisDirs;
import cloud.CloudServer;
import prefs.PreferenceStore;
import rennemex.PackageServiceClient;
import widget.StringCodec;

/**
 * The diagnostic package jobs as the web UI calls them, on a started app whose bound device is
 * logged in to the cloud stand-in: the update list names the package the cloud holds, and one
 * package (without native libraries) downloads, passes its MD5 check and installs.
 */
@RunWith(RobolectricTestRunner.class)
public class Upgrade4DiagnosisExecutorTest {
	static final String SERIAL = "986690000077";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	CloudServer cloud;
	BaseApplicationPlugin plugin;
	final StringBuffer events = new StringBuffer();

	@Before
	public void setUp() throws Exception {
		cloud = startedApp(folder.newFolder("cloud").toPath(), data -> {
			try {
				Files.createDirectories(data.resolve("packages"));
				Files.write(data.resolve("packages/DEMO_CAR_V1.00.zip"), zip("Vehicles/DEMO/DEMO_CAR/", "EN.cfg", "Demo car",
						"V1.00/", null, "V1.00/EN_DATA.MDB", "bytes"));
				return true;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, started -> plugin = started, events);
	}

	@After
	public void tearDown() {
		stopApp(cloud, plugin);
	}

	/** Released as the app releases it on exit (so no part of it runs into the next test), then the cloud stops. */
	static void stopApp(CloudServer cloud, BaseApplicationPlugin plugin) {
		if (plugin != null) ((MainActivity) plugin.cordova.getActivity()).releaseResource();
		WebApp.closeWindows();
		cloud.stop();
	}

	@Test
	public void updateListNamesThePackagesTheCloudHolds() throws Exception {
		assertTrue(events.toString(), listPrepared());
		assertTrue(events.toString(), events.toString().contains("DEMO_CAR"));
	}

	@Test
	public void packageDownloadsAndInstalls() throws Exception {
		assertTrue(events.toString(), listPrepared());
		call("downloadAndInstallPackage", "DEMO_CAR");
		File installed = new File(DiagnosisDirs.getDraronexDir(RuntimeEnvironment.getApplication()), "Vehicles/DEMO/DEMO_CAR/V1.00/EN_DATA.MDB");
		for (int i = 0; i < 600 && !installed.isFile(); i++) idle();
		assertTrue(events.toString(), installed.isFile());
	}

	@Test
	public void installStateReachesTheUpgradeList() throws Exception {
		assertTrue(events.toString(), listPrepared());
		// The list view asks for the batched state changes (DpuManager.batchNotify).
		call("enterUpgradeListView");
		call("downloadAndInstallPackage", "DEMO_CAR");
		// The installed state: 3 (done) with error code 0.
		assertTrue(events.toString(), waitFor(events, "\\\"state\\\":3"));
		String batch = events.substring(events.lastIndexOf("UPGRADE_STATES_CHANGE"));
		assertTrue(batch, batch.contains("DEMO_CAR") && batch.contains("\\\"errorCode\\\":0"));
	}

	@Test
	public void exitUpgradeListViewEndsTheBatchedStates() throws Exception {
		call("enterUpgradeListView");
		assertTrue(BaseApplicationPlugin.draroNexContext.downloadManager.batchNotify.get());
		call("exitUpgradeListView");
		// the list view is gone: no batched state changes go to it
		assertTrue(!BaseApplicationPlugin.draroNexContext.downloadManager.batchNotify.get());
	}

	@Test
	public void allPackagesOfTheListDownloadAndInstall() throws Exception {
		assertTrue(events.toString(), listPrepared());
		call("downloadAndInstallAllPackages");
		File installed = new File(DiagnosisDirs.getDraronexDir(RuntimeEnvironment.getApplication()), "Vehicles/DEMO/DEMO_CAR/V1.00/EN_DATA.MDB");
		for (int i = 0; i < 600 && !installed.isFile(); i++) idle();
		assertTrue(events.toString(), installed.isFile());
	}

	@Test
	public void downloadCancelOfAPackageNotDownloadingIsFalse() throws Exception {
		assertTrue(events.toString(), listPrepared());
		events.setLength(0);
		call("downloadCancel", "DEMO_CAR");
		assertTrue(events.toString(), waitFor(events, "false"));
	}

	@Test
	public void flowMonitoringSendsTheSpeedUntilStopped() throws Exception {
		call("flowMonitoring", new org.json.JSONObject().put("isStartMonitoring", true).put("isAutoTransfUnit", true));
		assertTrue(events.toString(), waitFor(events, "EVENT_FLOW_MONITORING"));
		call("flowMonitoring", new org.json.JSONObject().put("isStartMonitoring", false));
		for (int i = 0; i < 20 && BaseApplicationPlugin.draroNexContext.settings.timer != null; i++) idle();
		assertEquals(null, BaseApplicationPlugin.draroNexContext.settings.timer);
	}

	/**
	 * Asks for the update list as the list page does. When the start's own check has already
	 * finished, the first call only marks the list ready and the next call answers from it
	 * (Upgrade4DiagnosisExecutor.runCheckDiagnosticPackage), so the page asks once more. A check
	 * that fails on the way publishes an empty list, and the app asks again 2.5 s later
	 * (DiagnosticUpdater), so this waits for a list that holds packages, with the clock moving on.
	 */
	boolean listPrepared() throws Exception {
		String listed = "UPGRADE_LIST_PREPARED\\\",\\\"data\\\":[{";
		call("checkDiagnosticPackage");
		for (int i = 0; i < 60 && events.indexOf(listed) < 0; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			idle();
		}
		if (events.indexOf(listed) < 0) call("checkDiagnosticPackage");
		return waitFor(events, listed);
	}

	void call(String action, Object... args) throws Exception {
		plugin.execute(action, new JSONArray(args), web(events));
	}

	/**
	 * Starts the cloud stand-in on a copy of its seed data (plus what extra adds), binds a device
	 * to a member, gives the cloud that device's profile and starts the app as Android does, with
	 * the device's ClientID and the member's token where the app keeps them; then the web side
	 * calls initJavascriptContext as the UI page does.
	 */
	static CloudServer startedApp(Path data, Predicate<Path> extra, java.util.function.Consumer<BaseApplicationPlugin> events, StringBuffer web) throws Exception {
		return startedApp(data, extra, events, web, "{\"suptCultures\":[{\"id\":\"en-US\"}]}");
	}

	/** As above, with the device's X2 profile (OnlineProfile JSON) the cloud gives. */
	static CloudServer startedApp(Path data, Predicate<Path> extra, java.util.function.Consumer<BaseApplicationPlugin> events, StringBuffer web, String x2) throws Exception {
		WebApp.seed(data);
		extra.test(data);
		// an app left by an earlier test would go on renewing the cloud session this one uses
		if (BaseApplicationPlugin.draroNexContext != null) BaseApplicationPlugin.draroNexContext.stop();
		ServiceBase.cachedSession = null;
		BaseApplicationPlugin.draroNexContext = null;
		AdasProfileStore.profile = null;
		ProfileManager.instance = null;
		CloudServices.instance = null;
		CloudServer cloud = new CloudServer(data, 0).start().useAsServer();

		if (Boolean.getBoolean("app.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		AuthSvc2 auth = CloudServices.getInstance().getAuthSvc2();
		JSONObject member = new JSONObject();
		member.put("Email", "tech@workshop.test");
		assertTrue(auth.sendCheckCodeV1(member.toJSONString()).isSuccess());
		member.put("Password", "secret-1");
		member.put("CheckCode", new String(Files.readAllBytes(data.resolve("outbox/checkcode_tech@workshop.test.txt")), StandardCharsets.UTF_8));
		String token = auth.memberRegister(member.toJSONString()).data.UserToken;
		JSONObject bind = new JSONObject();
		bind.put("UserToken", token);
		bind.put("SerialNo", SERIAL);
		bind.put("ActivateCode", "AC-1");
		// the activation, and the paid service set of the device's first login, are this test's own:
		// the cloud refuses them otherwise
		cloud.allowActivation(true);
		String clientId = auth.registerActivate(bind.toJSONString()).Result.ClientID;
		DeviceInfo.setSerialNo(app, SERIAL);
		DeviceInfo2.PrefsStore.setClientID(app, clientId);
		PreferenceStore.getInstance("User").putString("UserToken", token);
		cloud.putX2Config(SERIAL, zip("", "data.enc", StringCodec.encrypt(x2)));

		// The installer is one per process and reports to the package service that made it.
		PackageInstaller.instance = null;
		Intent intent = new Intent(PackageServiceClient.SERVICE_ACTION).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, DiagnosticPackageService.class),
				Robolectric.buildService(DiagnosticPackageService.class, intent).create().get().onBind(intent));
		// The device has room for packages (the download needs 50 MB free).
		org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// until the device's login answer has come (it follows the network check)
		for (int i = 0; i < 1200 && (activity.getApplicationPlugin() == null || BaseApplicationPlugin.draroNexContext == null || !BaseApplicationPlugin.draroNexContext.isAuthorized()
				|| !((DraroNexApp) app).settings.isLoggedIn()); i++) idle();
		assertNotNull(BaseApplicationPlugin.draroNexContext);
		assertTrue("device not logged in", BaseApplicationPlugin.draroNexContext.isAuthorized());
		cloud.allowActivation(false);
		events.accept(WebApp.attach(activity, web(web)));
		return cloud;
	}

	static CallbackContext web(StringBuffer events) {
		return new CallbackContext("web", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				events.append(result.getMessage()).append('\n');
			}
		};
	}

	static boolean waitFor(StringBuffer events, String event) throws Exception {
		for (int i = 0; i < 600 && events.indexOf(event) < 0; i++) idle();
		return events.indexOf(event) >= 0;
	}

	static void idle() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		TimeUnit.MILLISECONDS.sleep(50);
	}

	/**
	 * A zip of name/text pairs under dir (a null text makes a folder entry).
	 */
	static byte[] zip(String dir, String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			if (!dir.isEmpty()) {
				out.putNextEntry(new ZipEntry(dir));
				out.closeEntry();
			}
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(dir + entries[i]));
				if (entries[i + 1] != null) out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
