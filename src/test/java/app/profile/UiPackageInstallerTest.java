package app.profile;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.draronex.diagnostic.framework.DeviceInfo;
import com.peldatix.DraroNexApp;
import com.peldatix.executor.WebApp;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.UiDirs;
import cloud.CloudServer;

/** The start's UI package task: a UI package the cloud holds, newer than the embedded one, is downloaded and installed. */
@RunWith(RobolectricTestRunner.class)
public class UiPackageInstallerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void newerUiPackageOfTheCloudIsInstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CloudServer cloud = WebApp.cloud(folder.newFolder("cloud").toPath());
		try {
			DeviceInfo.setSerialNo(app, "986690000001");
			Path ui = Files.createDirectories(cloud.getDataDir().resolve("ui/" + DeviceInfo.getApplicationModel(app)));
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ui.resolve("2.0.0.zip").toFile()))) {
				put(out, "10/index.html", "the cloud's UI");
				put(out, "10/manifest.json", "{\"versionCode\":2,\"versionName\":\"2.0.0\"}");
			}
			new UiPackageInstaller(((DraroNexApp) app).settings, null).run();
			Path index = Paths.get(UiDirs.findLatestVersionDir(UiDirs.getUiDir(app)), "index.html");
			assertEquals("the cloud's UI", new String(Files.readAllBytes(index), StandardCharsets.UTF_8));
		} finally {
			cloud.stop();
			System.clearProperty(CloudServer.SERVER_URL_PROPERTY);
		}
	}

	private static void put(ZipOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}
}
