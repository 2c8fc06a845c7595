package app.packageinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.dpack.InstallerUserState;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.storage.DiagnosisDirs;
import rennemex.PackageInfo2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Package zips installed by PackageInstaller: a package without native libraries is laid out and
 * cached; one with libscan.so needs a licence, which the stand-in PackageTool refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallerTest {

	private PackageInstaller installer;
	private String root;
	private final BlockingQueue<DiagnosticPackageInstallerEventArguments> results = new ArrayBlockingQueue<>(4);

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		DeviceInfo.setSerialNo("986900000001");
		root = DiagnosisDirs.getDraronexDir(AppContext.getContext());
		installer = new PackageInstaller(AppContext.getContext(), "en-US", null);
		installer.listeners.add(new IDiagnosticPackageInstallerListener() {
			@Override
			public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
				results.add(args);
			}

			@Override
			public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args) {
			}
		});
	}

	@Test
	public void packageWithoutLibrariesInstallsAndIsCached() throws Exception {
		DiagnosticPackageInstallerEventArguments args = install("DEMO_CAR", "EN_DATA.MDB");

		assertEquals(Integer.valueOf(0), args.getErrorCode());
		assertEquals("DEMO_CAR", args.getAppId());
		assertTrue(new File(root, "Vehicles/DEMO/DEMO_CAR/V1.00/EN_DATA.MDB").isFile());
		assertTrue(new File(DiagnosisDirs.getVcisSerialDir(AppContext.getContext()), "EN/DEMO_CAR").isFile());
		assertNotNull(installer.cache.findInstalledPackage("en-US", "DEMO_CAR"));
		assertEquals("V1.00", installer.cache.findPackage("DEMO_CAR").getVersionName());
	}

	@Test
	public void packageWithNativeLibraryStopsAtTheLicence() throws Exception {
		DiagnosticPackageInstallerEventArguments args = install("SCAN_CAR", "libscan.so");

		assertEquals(Integer.valueOf(2), args.getErrorCode());
		assertEquals("generate license file failed.", args.getErrorText());
		assertFalse(new File(root, "Vehicles/DEMO/SCAN_CAR/V1.00/license.dat").exists());
		assertNull(installer.cache.findPackage("SCAN_CAR"));
	}

	private DiagnosticPackageInstallerEventArguments install(String model, String versionFile) throws Exception {
		File zip = new File(AppContext.getContext().getCacheDir(), model + ".zip");
		String dir = "Vehicles/DEMO/" + model + "/";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(out, dir, null);
			put(out, dir + "EN.cfg", "Demo " + model);
			put(out, dir + "V1.00/", null);
			put(out, dir + "V1.00/" + versionFile, "bytes");
		}
		PackageInfo2 remote = new PackageInfo2();
		remote.CodeNo = model;
		remote.Version = "V1.00";
		remote.LanguageCode = "EN";
		remote.AddTime = new Date();
		InstallerUserState state = InstallerUserState.build("draronex.dpack.install", 1, "T1", null);
		state.setRemotePackageInfo(remote);

		installer.install(zip.getAbsolutePath(), root + "/Vehicles", state.toString(), false);
		DiagnosticPackageInstallerEventArguments args = results.poll(20, TimeUnit.SECONDS);
		assertNotNull(args);
		return args;
	}

	private static void put(ZipOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		if (text != null) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		out.closeEntry();
	}
}
