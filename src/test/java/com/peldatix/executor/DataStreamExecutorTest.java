package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.peldatix.executor.WebApp.Web;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.archive.ArchiveUtils;
import app.context.DraroNexContext;
import app.datastream.DataStreamPlayer;
import storage.StoragePaths;

/** Data-stream records: CSV files (list, delete, preview), playback and CSV export of a record, recording, export of the live data shown. */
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

	/** The app's windows go as its process would. */
	@After
	public void stop() {
		WebApp.closeWindows();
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

	/** A record in the format DataStreamRecorder starts: header, frame count, then each frame (index, time, next offset, length, page). */
	private static File record(File file, boolean gzip, CDSMessage... pages) throws Exception {
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.write(DataStreamPlayer.HEADER.getBytes(StandardCharsets.US_ASCII));
			out.writeInt(pages.length);
			for (CDSMessage page : pages) {
				String json = JSON.toJSONString(page);
				byte[] data = gzip ? ArchiveUtils.compressForGzip(json) : json.getBytes(StandardCharsets.UTF_8);
				out.writeLong(page.index);
				out.writeLong(page.createTime);
				out.writeLong(out.getFilePointer() + 8 + 4 + data.length);
				out.writeInt(data.length);
				out.write(data);
			}
		}
		return file;
	}

	private static CDSMessage page(int index, long time, String rpm) {
		CDSMessage page = new CDSMessage();
		page.index = index;
		page.createTime = time;
		CDSMessage.CDSItem item = new CDSMessage.CDSItem();
		item.hexid = "0C";
		item.name = "Engine speed";
		item.unit = "rpm";
		item.value = rpm;
		page.items = new CDSMessage.CDSItem[] { item };
		return page;
	}

	/** The player events the web UI got. */
	private List<JSONObject> playerStates() throws Exception {
		List<JSONObject> states = new ArrayList<>();
		for (String message : events.messages) {
			JSONObject event = new JSONObject(message);
			if ("DATA_STREAM_PLAYER_STATE".equals(event.optString("code"))) states.add(event.getJSONObject("data"));
		}
		return states;
	}

	private static long frames(List<JSONObject> states) {
		return states.stream().filter(s -> "FRAME".equals(s.optString("optCode"))).count();
	}

	@Test
	public void cdsRecordPlaysAndPausesResumesAndStops() throws Exception {
		// nothing to pause before a record plays
		center.execute("pauseDataStreamPlay", new JSONArray(), new Web());
		JSONObject refused = new JSONObject(events.event("DATA_STREAM_PLAYER_STATE")).getJSONObject("data");
		assertEquals("PAUSE", refused.getString("optCode"));
		assertFalse(refused.getBoolean("state"));
		events.messages.clear();

		CDSMessage[] pages = new CDSMessage[600];
		for (int i = 0; i < pages.length; i++) pages[i] = page(i, 1000L * (i + 1), String.valueOf(800 + i));
		File cds = record(new File(RuntimeEnvironment.getApplication().getFilesDir(), "trip.cds"), true, pages);
		center.execute("startDataStreamPlay", new JSONArray().put(cds.getPath()), new Web());
		events.await("\"optCode\":\"FRAME\"");
		JSONObject first = playerStates().get(0).getJSONObject("notification");
		assertEquals(600, first.getInt("frameCount"));
		assertEquals("800", first.getJSONObject("frameData").getJSONArray("items").getJSONObject(0).getString("value"));

		center.execute("pauseDataStreamPlay", new JSONArray(), new Web());
		events.await("\"optCode\":\"PAUSE\"");
		Thread.sleep(300);
		long paused = frames(playerStates());
		Thread.sleep(500);
		assertEquals(paused, frames(playerStates()));
		center.execute("resumeDataStreamPlay", new JSONArray(), new Web());
		events.await("\"optCode\":\"RESUME\"");
		for (int i = 0; i < 100 && frames(playerStates()) <= paused; i++) Thread.sleep(25);
		assertTrue(frames(playerStates()) > paused);

		center.execute("stopDataStreamPlay", new JSONArray(), new Web());
		JSONObject stop = new JSONObject(events.await("\"optCode\":\"STOP\"")).getJSONObject("data");
		// stopped before the last frame
		assertTrue(stop.getJSONObject("notification").getInt("currentFrameIndex") < 599);
	}

	@Test
	public void startDataStreamPlayExportsARecordToCsv() throws Exception {
		File record = record(new File(RuntimeEnvironment.getApplication().getFilesDir(), "trip.2.dat"), false,
				page(0, 2000L, "900"), page(1, 1000L, "800"));
		center.execute("startDataStreamPlay", new JSONArray().put(record.getPath()).put("export"), new Web());
		String csv = new JSONObject(events.event("DATA_STREAM_EXPORT_STATE")).getString("data");
		assertEquals(new File(csvFolder, "trip.2.csv").getPath(), csv);
		// the frames in time order, the time first
		assertEquals(Arrays.asList(",Engine speed(rpm)", "1000,800", "2000,900"), Files.readAllLines(Paths.get(csv)));
	}

	/** A live-data page (frame type 10, one item: id 0101, name, value, unit) as the in-app DAVM service hands it over. */
	private static DummyDAVMNotification livePage(String rpm) {
		byte[] body = ("\0\2\1\1Engine speed\0" + rpm + "\0rpm\0").getBytes(StandardCharsets.UTF_8);
		ByteBuffer frame = ByteBuffer.allocate(276 + body.length);
		// fixed header (type, item count, window, no key yet), then title, info, size, body
		frame.put(new byte[] {10, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, 0, 0, 0, 0});
		frame.position(272);
		frame.putInt(276 + body.length).put(body);
		DummyDAVMNotification page = DummyDAVMNotification.newInstance();
		page.setMessageType(120);
		page.setMessageContent(frame.array());
		return page;
	}

	/**
	 * The app with a package running, as DiagnosticRunner.startPackage leaves it once the engine has
	 * loaded the package (behind the licence check the engine stand-in never passes).
	 */
	private static DraroNexContext runningPackage() {
		DraroNexContext app = BaseApplicationPlugin.draroNexContext;
		DiagnosticPackageInfo car = new DiagnosticPackageInfo();
		car.setApplicationId("CAR_DEMO");
		app.diagnosisRunner.diagnosisState.packageInfo = car;
		app.dummyService.packageInfo = car;
		app.diagnosisRunner.controller.onPackageReady(car);
		app.diagnosisRunner.controller.start2(-1);
		return app;
	}

	@Test
	public void startDataStreamExportWritesTheShownPages() throws Exception {
		DraroNexContext app = runningPackage();

		center.execute("startDataStreamExport", new JSONArray(), new Web());
		assertTrue(new JSONObject(events.event("DATA_STREAM_EXPORTER_STATE")).getJSONObject("data").getBoolean("state"));
		app.onDummyServiceResult(app.dummyService, livePage("780"));
		app.onDummyServiceResult(app.dummyService, livePage("790"));
		events.messages.clear();
		center.execute("stopDataStreamExport", new JSONArray(), new Web());
		events.event("DATA_STREAM_EXPORTER_STATE");
		File[] csv = new File(StoragePaths.getExportFolder(RuntimeEnvironment.getApplication())).listFiles();
		assertEquals(1, csv.length);
		List<String> rows = Files.readAllLines(csv[0].toPath());
		assertEquals(rows.toString(), 3, rows.size());
		assertEquals(",Engine speed--rpm", rows.get(0));
		assertTrue(rows.toString(), rows.get(1).matches("\\d+,780") && rows.get(2).matches("\\d+,790"));
	}

	@Test
	public void anExportedValueWithACommaStaysInItsColumn() throws Exception {
		DraroNexContext app = runningPackage();

		center.execute("startDataStreamExport", new JSONArray(), new Web());
		events.event("DATA_STREAM_EXPORTER_STATE");
		app.onDummyServiceResult(app.dummyService, livePage("1,5"));
		events.messages.clear();
		center.execute("stopDataStreamExport", new JSONArray(), new Web());
		events.event("DATA_STREAM_EXPORTER_STATE");
		File[] csv = new File(StoragePaths.getExportFolder(RuntimeEnvironment.getApplication())).listFiles();
		List<String> rows = Files.readAllLines(csv[0].toPath());
		assertEquals(rows.toString(), 2, rows.get(1).split(",").length);
	}

	@Test
	public void recordingAndExportNeedARunningDiagnosis() throws Exception {
		// no package runs (the engine refuses every package at its licence check)
		center.execute("startDataStreamRecordCsv", new JSONArray().put(60), new Web());
		JSONObject record = new JSONObject(events.event("DATA_STREAM_RECORDER_STATE")).getJSONObject("data");
		assertEquals("START", record.getString("optCode"));
		assertFalse(record.getBoolean("state"));
		events.messages.clear();
		center.execute("startDataStreamRecord", new JSONArray(), new Web());
		assertFalse(new JSONObject(events.event("DATA_STREAM_RECORDER_STATE")).getJSONObject("data").getBoolean("state"));
		center.execute("startDataStreamExport", new JSONArray(), new Web());
		JSONObject export = new JSONObject(events.event("DATA_STREAM_EXPORTER_STATE")).getJSONObject("data");
		assertEquals("START", export.getString("optCode"));
		assertFalse(export.getBoolean("state"));
		assertFalse(new File(export.getString("exportPath")).isFile());
	}
}
