package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.dpack.InstallerUserState;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.packageinstall.PackageInstaller;
import app.storage.DiagnosisDirs;

import rennemex.PackageInfo2;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Local package job of the web UI over packages installed before the start (getLocalPackages),
 * and the uninstall rule the uninstallPackage job rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticPackageExecutorTest {

	/** The app, started for each test over a package installed before. */
	@Rule
	public final WebApp app = new WebApp() {
		@Override
		protected void before() throws Exception {
			DeviceInfo.setSerialNo(RuntimeEnvironment.getApplication(), "986690000001");
			install("DEMO_CAR", "en-US");
			install("DEMO_BUS", "en-US");
			// DEMO_BUS links a diagnosis, as a licensed install leaves it (the licence stand-in
			// refuses a package with links, so it starts behind that check)
			Files.write(new File(DiagnosisDirs.getDraronexDir(AppContext.getContext()), "Vehicles/DEMO/DEMO_BUS/V1.00/link.txt").toPath(),
					"DEMO".getBytes(StandardCharsets.UTF_8));
			super.before();
		}
	};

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

	/**
	 * The package list getLocalPackages gives, once it is the wanted one. The package service
	 * answers through a notifier polling its queue every 10 ms of the app's clock, which is paused
	 * here: it is moved on meanwhile.
	 */
	private String packages(Predicate<String> wanted) throws Exception {
		String list = null;
		for (int i = 0; i < 600 && (list == null || !wanted.test(list)); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			app.events.messages.clear();
			app.run("getLocalPackages", new JSONArray());
			list = app.events.event("LOCAL_PACKAGE_LIST");
		}
		return list;
	}

	@Test
	public void getLocalPackagesListsOnlyRunnablePackages() throws Exception {
		// DEMO_CAR holds data only: no scan library and no links (those need a licence, which the
		// stand-in PackageTool refuses), so the package service's culture filter leaves it out.
		String list = packages(l -> l.contains("DEMO_BUS"));
		assertTrue(list, list.contains("\"applicationId\":\"DEMO_BUS\""));
		assertFalse(list, list.contains("DEMO_CAR"));
	}

	@Test
	public void uninstallPackageRemovesTheInstalledPackage() throws Exception {
		File bus = new File(DiagnosisDirs.getDraronexDir(AppContext.getContext()), "Vehicles/DEMO/DEMO_BUS");
		assertTrue(packages(l -> l.contains("DEMO_BUS")).contains("DEMO_BUS"));
		// as the package page asks: the ids, and whether all cultures go
		app.run("uninstallPackage", new JSONArray().put("{\"ids\":\"DEMO_BUS\",\"type\":false}"));
		for (int i = 0; i < 400 && bus.exists(); i++) Thread.sleep(25);
		assertFalse(bus.exists());
		// the package list no longer holds it
		String list = packages(l -> l.contains("\"text\":\"Vehicles\"") && !l.contains("DEMO_BUS"));
		assertTrue(list, list.contains("\"text\":\"Vehicles\"") && !list.contains("DEMO_BUS"));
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
