package com.peldatix.executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peldatix.executor.WebApp.Web;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** File jobs of the web UI in the app's own folders: paths, list, add, copy, remove, performance tests; the move and rename tasks. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerExecutorTest {
	private final Web events = new Web();
	private ActionExecutorCenter center;
	private File root;

	@Before
	public void start() throws Exception {
		center = WebApp.boot(events);
		root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Diagnosis/UserData/files");
		assertTrue(root.mkdirs() || root.isDirectory());
	}

	/** The STORAGE_OPERATION_RESULT event of one operation, as its data object. */
	private JSONObject storageResult(String optCode) throws Exception {
		String event = events.await("\"optCode\":\"" + optCode + "\"");
		return new JSONObject(event).getJSONObject("data");
	}

	private static File write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The app's windows go as its process would. */
	@After
	public void stop() {
		WebApp.closeWindows();
	}

	@Test
	public void getUserMaintainStoragesGivesTheAskedPaths() throws Exception {
		Web web = new Web();
		center.execute("getUserMaintainStorages", new JSONArray().put("STORAGE_INTERNAL").put("NO_SUCH_STORAGE"), web);
		JSONArray paths = new JSONArray(web.await("["));
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(app.getFilesDir().getPath() + "/Diagnosis", paths.getString(0));
		assertEquals("", paths.getString(1));
	}

	@Test
	public void listStorageNodesListsTheFolder() throws Exception {
		write(new File(root, "b.txt"), "b");
		write(new File(root, "a.txt"), "a");
		center.execute("listStorageNodes", new JSONArray().put(root.getPath()).put(false), new Web());
		JSONObject result = storageResult("LIST_NODE");
		assertTrue(result.getBoolean("state"));
		assertEquals(2, result.getJSONArray("list").length());
		assertTrue(result.getJSONArray("list").toString(), result.getJSONArray("list").toString().contains("a.txt"));
	}

	@Test
	public void addStorageNodeMakesTheFolder() throws Exception {
		File folder = new File(root, "new");
		center.execute("addStorageNode", new JSONArray().put(folder.getPath()), new Web());
		assertTrue(storageResult("ADD_NODE").getBoolean("state"));
		assertTrue(folder.isDirectory());
	}

	@Test
	public void copyStorageNodeCopiesTheFile() throws Exception {
		File from = write(new File(root, "from.txt"), "recorded");
		File to = new File(root, "to.txt");
		center.execute("copyStorageNode", new JSONArray().put(from.getPath()).put(to.getPath()), new Web());
		assertTrue(storageResult("COPY_NODE").getBoolean("state"));
		assertArrayEquals(Files.readAllBytes(from.toPath()), Files.readAllBytes(to.toPath()));
	}

	@Test
	public void removeStorageNodeDeletesTheFolder() throws Exception {
		File folder = new File(root, "old");
		assertTrue(folder.mkdirs());
		write(new File(folder, "x.txt"), "x");
		center.execute("removeStorageNode", new JSONArray().put(folder.getPath()), new Web());
		assertTrue(storageResult("DEL_NODE").getBoolean("state"));
		assertFalse(folder.exists());
	}

	@Test
	public void moveAndRenameTasksMoveTheFile() throws Exception {
		FileManagerExecutor executor = new FileManagerExecutor(((BaseApplicationPlugin) BaseApplicationPlugin.draroNexContext.listener).cordova);
		File from = write(new File(root, "from.txt"), "recorded");
		File moved = new File(root, "moved/from.txt");
		new FileManagerArrayTask(executor, new JSONArray().put(from.getPath()).put(moved.getPath()), 1).run();
		assertFalse(from.exists());
		assertEquals("recorded", new String(Files.readAllBytes(moved.toPath()), StandardCharsets.UTF_8));
		File renamed = new File(root, "moved/renamed.txt");
		new FileManagerArrayTask(executor, new JSONArray().put(moved.getPath()).put(renamed.getPath()), 3).run();
		assertFalse(moved.exists());
		assertEquals("recorded", new String(Files.readAllBytes(renamed.toPath()), StandardCharsets.UTF_8));
	}

	private static File performanceTest() {
		File test = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Diagnosis/PerformanceTest/986690000001/1700000000");
		assertTrue(test.mkdirs());
		return test;
	}

	@Test
	public void getPerformanceTestListReadsTheDevicesTests() throws Exception {
		File test = performanceTest();
		write(new File(test, "performance.dat"), "{\"speed\":1}");
		write(new File(test, "user.dat"), "tester");
		Web web = new Web();
		center.execute("getPerformanceTestList", new JSONArray(), web);
		JSONArray list = new JSONArray(web.await("["));
		assertEquals(1, list.length());
		assertEquals("1700000000", list.getJSONObject(0).getString("id"));
		assertEquals("tester", list.getJSONObject(0).getString("user"));
	}

	@Test
	public void deletePerformanceTestDeletesTheDevicesTests() throws Exception {
		File test = performanceTest();
		Web web = new Web();
		center.execute("deletePerformanceTest", new JSONArray(), web);
		assertEquals("true", web.await("true"));
		assertFalse(test.getParentFile().exists());
	}
}
