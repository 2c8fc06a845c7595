package com.peldatix.executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.draronex.diagnostic.framework.FileCache;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.quaretro.DummyServiceBase;
import app.vin.VinDatabaseManager;
import cloud.CloudServer;

/**
 * The VIN and trouble-code database jobs of the web UI through the plugin: the OBD code table of
 * the app's code database (the xtooldb asset laid out by the app, its rows as the maker ships
 * them), the embedded VIN database's install, the VIN database's piece folders and the vehicle
 * database they lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class VinDatabaseTest {

	private static CloudServer cloud;

	/** The cloud the app takes its profile from at the start. */
	@BeforeClass
	public static void cloud() throws Exception {
		cloud = WebApp.cloud(Paths.get("target/cloud-data"));
	}

	@AfterClass
	public static void stopCloud() {
		cloud.stop();
		System.clearProperty(CloudServer.SERVER_URL_PROPERTY);
	}

	@Rule
	public WebApp app = new WebApp();

	/** The code database as the app lays it out, with one OBD code table. */
	private void obdCodes() {
		String path = DummyServiceBase.extractDatabase(app.activity);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("create table obd (code text, prot integer, level integer, system text, subSystem text,"
				+ " frequency integer, name text, cause text, symptom text, remarks text)");
		Object[][] rows = {
				{"P0101", 0, "Powertrain", "Air intake", "Mass air flow circuit range"},
				{"P0102", 0, "Powertrain", "Air intake", "Mass air flow circuit low"},
				{"P0300", 0, "Powertrain", "Ignition", "Random misfire detected"},
				{"B1000", 0, "Body", "Airbag", "Airbag control module"},
				{"P0101", 6, "Powertrain", "Air intake", "MAF range (CAN)"},
				{"U0100", 6, "Network", "CAN", "Lost communication with ECM"},
		};
		for (Object[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("code", (String) row[0]);
			values.put("prot", (Integer) row[1]);
			values.put("system", (String) row[2]);
			values.put("subSystem", (String) row[3]);
			values.put("name", (String) row[4]);
			db.insert("obd", null, values);
		}
		db.close();
	}

	private static List<String> codes(JSONArray models) throws Exception {
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < models.length(); i++) {
			JSONObject model = models.getJSONObject(i);
			codes.add(model.getString("code") + "/" + model.getInt("prot"));
		}
		return codes;
	}

	private JSONArray data(String action, String args) throws Exception {
		return new JSONObject(app.run(action, new JSONArray(args)).answer()).getJSONArray("data");
	}

	@Test
	public void systemsListTheGenericCodesSystemsAndSubsystems() throws Exception {
		obdCodes();
		JSONArray systems = data("getSystems", "[]");
		List<String> found = new ArrayList<>();
		for (int i = 0; i < systems.length(); i++) {
			JSONObject system = systems.getJSONObject(i);
			JSONArray subsystems = system.getJSONArray("infoList");
			for (int j = 0; j < subsystems.length(); j++) {
				found.add(system.getString("name") + "/" + subsystems.getJSONObject(j).getString("text"));
			}
		}
		found.sort(null);
		// only the codes of every protocol (prot 0)
		assertEquals(Arrays.asList("Body/Airbag", "Powertrain/Air intake", "Powertrain/Ignition"), found);
	}

	@Test
	public void recordsAreFoundBySubsystemAndByCodePageByPage() throws Exception {
		obdCodes();
		// A protocol picks its own rows; with none (0), every row of the subsystem, the
		// protocol's own first, two to a page.
		assertEquals(Arrays.asList("P0101/6"), codes(data("getRecordsBySubSytem",
				"[{\"prot\":6,\"pageIndex\":0,\"pageSize\":10,\"data\":\"Air intake\"}]")));
		assertEquals(Arrays.asList("P0101/6", "P0101/0"), codes(data("getRecordsBySubSytem",
				"[{\"prot\":0,\"pageIndex\":0,\"pageSize\":2,\"data\":\"Air intake\"}]")));
		assertEquals(Arrays.asList("P0102/0"), codes(data("getRecordsBySubSytem",
				"[{\"prot\":0,\"pageIndex\":1,\"pageSize\":2,\"data\":\"Air intake\"}]")));
		// One code matches as a part; several match exactly, with the generic rows beside the
		// protocol's.
		List<String> found = codes(data("getRecordsByProtocolCodes",
				"[{\"prot\":0,\"codes\":[\"P01\"],\"pageIndex\":0,\"pageSize\":10}]"));
		found.sort(null);
		assertEquals(Arrays.asList("P0101/0", "P0101/6", "P0102/0"), found);
		assertEquals(Arrays.asList("B1000/0", "P0101/0"), codes(data("getRecordsByProtocolCodes",
				"[{\"prot\":5,\"codes\":[\"P0101\",\"B1000\",\"U0100\"],\"pageIndex\":0,\"pageSize\":10}]")).stream().sorted().collect(java.util.stream.Collectors.toList()));
	}

	@Test
	public void subsystemCountCountsEachSubsystemsCodes() throws Exception {
		obdCodes();
		JSONArray counts = data("getSubsystemCount", "[]");
		List<String> found = new ArrayList<>();
		for (int i = 0; i < counts.length(); i++) {
			JSONObject count = counts.getJSONObject(i);
			found.add(count.getString("subsystemName") + "=" + count.getInt("codeCount"));
		}
		found.sort(null);
		assertEquals(Arrays.asList("Air intake=3", "Airbag=1", "CAN=1", "Ignition=1"), found);
	}

	private JSONObject vinDatabaseState(String optStat) throws Exception {
		return new JSONObject(app.events.await("\"optStat\":\"" + optStat + "\"")).getJSONObject("data");
	}

	@Test
	public void embeddedVinDatabaseIsInstalledOnce() throws Exception {
		VinDatabaseManager vinDatabase = BaseApplicationPlugin.draroNexContext.vinDatabase;
		app.run("installEmbededVinDatabase", new JSONArray());
		assertTrue(vinDatabaseState("BEGIN").getBoolean("state"));
		JSONObject end = vinDatabaseState("END");
		assertEquals("INSTALL", end.getString("optCode"));
		assertTrue(end.getBoolean("state"));
		assertEquals("5.6.0", vinDatabase.getDatabaseInfo().version);
		String[] installed = new File(vinDatabase.workDir).list();
		assertEquals(1, installed.length);

		// installed already: the second call ends at once and leaves it as it is
		app.events.messages.clear();
		app.run("installEmbededVinDatabase", new JSONArray());
		assertTrue(vinDatabaseState("END").getBoolean("state"));
		assertTrue(app.events.messages.stream().noneMatch(m -> m.contains("BEGIN")));
		assertArrayEquals(installed, new File(vinDatabase.workDir).list());
	}

	@Test
	public void embeddedVinDatabaseLeavesANewerOneInstalled() throws Exception {
		VinDatabaseManager vinDatabase = BaseApplicationPlugin.draroNexContext.vinDatabase;
		write(new File(vinDatabase.workDir, "1700000000000/version"), "5.10.0");
		app.events.messages.clear();
		app.run("installEmbededVinDatabase", new JSONArray());
		assertTrue(vinDatabaseState("END").getBoolean("state"));
		assertTrue(app.events.messages.stream().noneMatch(m -> m.contains("BEGIN")));
		assertEquals("5.10.0", vinDatabase.getDatabaseInfo().version);
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void vehicleIsFoundByTheVinsPieces() throws Exception {
		// The installed VIN database: the manufacturer's folder (WMI) and a folder for the VIN's
		// characters from offset 3, each with the pieces its VINs carry.
		File root = new File(BaseApplicationPlugin.draroNexContext.vinDatabase.workDir, "1700000000000");
		write(new File(root, "version"), "5.6.0");
		write(new File(root, "1M8/piece.xda"), "MCI_D4505");
		write(new File(root, "1M8/3_GDM9/piece.xda"), "MCI_J4500,MCI_D4505");
		// inside it, one for the characters from offset 7: its piece is the nearer match
		write(new File(root, "1M8/3_GDM9/7_BX/piece.xda"), "MCI_J4500");
		// The vehicle database: each piece names a vehicle, each vehicle its package.
		File vdb = new File((String) BaseApplicationPlugin.draroNexContext.vehicleDatabase.rootDir, "vehicle.db");
		vdb.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(vdb, null);
		db.execSQL("create table vinsearch (searchText text, codeNo text)");
		db.execSQL("create table vehicles (codeNo text, categoryName text, cn text, tw text, en text)");
		db.execSQL("insert into vinsearch values ('MCI_J4500', 'DEMO_COACH'), ('MCI_D4505', 'PS_DEMO_D')");
		db.execSQL("insert into vehicles values ('DEMO_COACH', 'Coach', '', '', 'MCI J4500'), ('PS_DEMO_D', 'Coach', '', '', 'MCI D4505')");
		db.close();
		// The app's user profile (its culture names the vehicles), from the start's online profile.
		profileLoaded();
		// The packages the cloud offers, as the app keeps them from its last package list.
		FileCache.get(app.activity).putAsString("RemotePackageCodeCache", "DEMO_COACH, DG_DEMO_D, ");

		JSONObject found = new JSONObject(app.run("findVehicleByVin", new JSONArray().put("1M8GDM9AXKP042788")).answer());
		assertEquals("1M8GDM9AXKP042788", found.getString("vin"));
		JSONArray items = found.getJSONArray("items");
		assertEquals(items.toString(), 2, items.length());
		assertEquals("DEMO_COACH", items.getJSONObject(0).getString("packageCode"));
		assertEquals("MCI J4500", items.getJSONObject(0).getString("vehicleName"));
		// a "PS_" vehicle is run by its "DG_" package
		assertEquals("DG_DEMO_D", items.getJSONObject(1).getString("packageCode"));

		// A VIN that also matches the folder for offset 7: that deeper piece alone.
		items = new JSONObject(app.run("findVehicleByVin", new JSONArray().put("1M8GDM9BXKP042788")).answer()).getJSONArray("items");
		assertEquals(items.toString(), 1, items.length());
		assertEquals("DEMO_COACH", items.getJSONObject(0).getString("packageCode"));
		// Another VIN of the maker: the maker's own pieces.
		items = new JSONObject(app.run("findVehicleByVin", new JSONArray().put("1M8ZZZZ9AXKP04278")).answer()).getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals("DG_DEMO_D", items.getJSONObject(0).getString("packageCode"));
		// A maker the database does not hold: no vehicles.
		assertTrue(new JSONObject(app.run("findVehicleByVin", new JSONArray().put("WDB1234567A000001")).answer()).isNull("items"));
	}

	private void profileLoaded() throws InterruptedException {
		for (int i = 0; i < 600 && BaseApplicationPlugin.draroNexContext.getUserProfile() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}
