package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.dpack.cache.FilePackageCache;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.storage.DiagnosisDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A package zip dropped in the Diagnosis folder is laid out at start and found by the package cache. */
@RunWith(RobolectricTestRunner.class)
public class LocalPackageInstallerTaskTest {

	@Test
	public void localZipIsUnpackedRecordedAndFoundByTheCache() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication());
		DeviceInfo.setSerialNo("986900000001");
		File diagnosis = new File(AppContext.getContext().getExternalFilesDir(null), "Diagnosis");
		diagnosis.mkdirs();
		File zip = new File(diagnosis, "DEMO_CAR.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(out, "Vehicles/DEMO/DEMO_CAR/EN.cfg", "Demo car");
			put(out, "Vehicles/DEMO/DEMO_CAR/V1.00/EN_DATA.MDB", "data");
		}

		final int[] completed = {0};
		new LocalPackageInstallerTask(new ProgressListener() {
			@Override
			public void onMessage(String title, String message) {
			}

			@Override
			public void onProgress(int phase, int percentage) {
			}

			@Override
			public void onResult(int phase, Object result) {
			}

			@Override
			public void onComplete() {
				completed[0]++;
			}
		}).run();

		assertEquals(1, completed[0]);
		assertFalse(zip.exists());
		String root = DiagnosisDirs.getDraronexDir(AppContext.getContext());
		assertTrue(new File(root, "Vehicles/DEMO/DEMO_CAR/V1.00/EN_DATA.MDB").isFile());
		assertTrue(new File(DiagnosisDirs.getVcisSerialDir(AppContext.getContext()), "EN/DEMO_CAR").isFile());

		FilePackageCache cache = new FilePackageCache("en-US", root);
		FilePackageCache.loadCache(cache);
		DiagnosticPackageInfo info = cache.findPackage("DEMO_CAR");
		assertNotNull(info);
		assertEquals("Demo car", info.getText());
		assertEquals("V1.00", info.getVersionName());
	}

	private static void put(ZipOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}
}
