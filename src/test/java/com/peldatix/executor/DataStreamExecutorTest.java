package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldatix.executor.WebApp.Web;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.StoragePaths;

/** Recorded data-stream CSV files: list, delete, preview. */
@RunWith(RobolectricTestRunner.class)
public class DataStreamExecutorTest {
	private final Web events = new Web();
	private ActionExecutorCenter center;
	private File csvFolder;

	@Before
	public void start() throws Exception {
		center = WebApp.boot(events);
		csvFolder = new File(StoragePaths.getCsvFolder(RuntimeEnvironment.getApplication()));
		assertTrue(csvFolder.mkdirs() || csvFolder.isDirectory());
	}

	private static File write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private JSONArray csvList() throws Exception {
		String event = events.await("CSV_FILE_LIST");
		events.messages.clear();
		return new JSONObject(new JSONObject(event).getString("data")).getJSONArray("csvDataList");
	}

	@Test
	public void getCSVDataListListsTheRecordedCsvFiles() throws Exception {
		File csv = write(new File(csvFolder, "rec1.csv"), "time,RPM--rpm\n1000,800\n");
		write(new File(csvFolder, "notes.txt"), "x");
		write(new File(csvFolder, "empty.csv"), "");
		center.execute("getCSVDataList", new JSONArray(), new Web());
		JSONArray list = csvList();
		assertEquals(1, list.length());
		assertEquals(csv.getAbsolutePath(), list.getString(0));
	}

	@Test
	public void deleteCsvFilePathsDeletesOnlyInsideTheCsvFolder() throws Exception {
		File csv = write(new File(csvFolder, "rec1.csv"), "time,RPM--rpm\n1000,800\n");
		File outside = write(new File(csvFolder.getParentFile(), "keep.csv"), "time\n1\n");
		JSONArray paths = new JSONArray().put(csv.getPath()).put(csvFolder.getPath() + "/../keep.csv");
		center.execute("deleteCsvFilePaths", new JSONArray().put(paths), new Web());
		assertEquals(0, csvList().length());
		assertFalse(csv.exists());
		assertTrue(outside.exists());
	}

	@Test
	public void previewDataStreamRecordCsvSendsTheColumns() throws Exception {
		File csv = write(new File(csvFolder, "rec1.csv"), "time,RPM--rpm,Speed--km/h\n1000,800,0\n2000,900,10\n");
		center.execute("previewDataStreamRecordCsv", new JSONArray().put(csv.getPath()), new Web());
		JSONArray data = new JSONObject(events.await("DATA_STREAM_RECORDER_STATE_PREVIEW_NOTIFY")).getJSONArray("data");
		assertEquals(2, data.length());
		assertEquals("RPM", data.getJSONObject(0).getString("name"));
		assertEquals("rpm", data.getJSONObject(0).getString("unit"));
		assertEquals("900", data.getJSONObject(0).getJSONArray("values").getJSONObject(1).getString("value"));
	}
}
