package engine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for the native diagnostic engine: what it plays for a package's libscan.so,
 * which is not run. It is built from the package's own files: the title is the package's culture
 * text (EN.cfg first, else the first .cfg, else the folder name), the menu lists the systems the
 * package links (link.json entries: showmenu, name or the last part of path; link.txt lines), or
 * the package itself when it links none. Choosing a system reads the vehicle through the VCI (VIN,
 * battery voltage) and shows it as a name/value screen (frame type 8); ESC there goes back to the
 * menu, ESC on the menu ends the package with a stop frame (type 3).
 */
final class StandInPackage {

	static final int PT_MENU = 1;
	static final int PT_STOP = 3;
	static final int PT_VERSION = 8;

	final File home;
	final String title;
	final List<String> systems;

	StandInPackage(File home) {
		this.home = home;
		this.title = readTitle(home);
		this.systems = readSystems(home, title);
	}

	void run() {
		while (!ShadowMyExport.stopRequested()) {
			ShadowMyExport.shareInit((char) PT_MENU);
			ShadowMyExport.shareSetTitle(title);
			for (String system : systems) {
				addString(system);
				ShadowMyExport.shareIncCount();
			}
			int key = ShadowMyExport.shareShow();
			if (key < 0) return;
			if (key == ShadowMyExport.KEY_ESC) break;
			if (key >= systems.size()) continue;
			if (showSystem(systems.get(key)) < 0) return;
		}
		if (ShadowMyExport.stopRequested()) return;
		ShadowMyExport.shareInit((char) PT_STOP);
		ShadowMyExport.shareSetTitle(title);
		ShadowMyExport.shareShow();
	}

	/** The values read from the vehicle for a system; returns the key that closed the screen. */
	private int showSystem(String system) {
		String vin = ShadowMyExport.readVin();
		int voltage = ShadowMyExport.shareReadVehicleVoltage();
		String serial = ShadowMyExport.GetVciSerialNumber();
		String[][] rows = {
				{"VIN", vin == null ? "-" : vin},
				{"Battery", (voltage & 0xFFFF0000) == 0 ? "-" : String.format(java.util.Locale.ENGLISH, "%.1f V", (voltage & 0xFFFF) / 1000.0)},
				{"VCI", serial == null ? "-" : serial}};
		ShadowMyExport.shareInit((char) PT_VERSION);
		ShadowMyExport.shareSetTitle(system);
		for (String[] row : rows) {
			addString(row[0]);
			addString(row[1]);
			ShadowMyExport.shareIncCount();
		}
		return ShadowMyExport.shareShow();
	}

	private static void addString(String text) {
		ShadowMyExport.shareAddBinary(text.getBytes(StandardCharsets.UTF_8));
		ShadowMyExport.shareTerminate();
	}

	private static String readTitle(File home) {
		File[] cfgs = home.listFiles((d, n) -> n.toLowerCase().endsWith(".cfg"));
		if (cfgs != null && cfgs.length > 0) {
			Arrays.sort(cfgs);
			File cfg = cfgs[0];
			for (File f : cfgs) if (f.getName().equalsIgnoreCase("EN.cfg")) cfg = f;
			String text = read(cfg).trim();
			if (!text.isEmpty()) return text.split("\\r?\\n")[0].trim();
		}
		File parent = home.getParentFile();
		return parent != null && home.getName().matches("(?i)v[0-9.]+") ? parent.getName() : home.getName();
	}

	private static List<String> readSystems(File home, String title) {
		List<String> systems = new ArrayList<>();
		File txt = new File(home, "link.txt");
		File json = new File(home, "link.json");
		if (txt.isFile()) {
			for (String line : read(txt).split("\\r?\\n")) {
				if (!line.trim().isEmpty()) systems.add(lastPart(line.trim()));
			}
		} else if (json.isFile()) {
			try {
				String text = read(json).trim();
				JSONArray entries = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.optJSONObject(i);
					if (entry == null) continue;
					String name = entry.optString("showmenu", entry.optString("name", lastPart(entry.optString("path", ""))));
					if (!name.isEmpty()) systems.add(name);
				}
			} catch (Exception e) {
				// an unreadable link file links nothing
			}
		}
		if (systems.isEmpty()) systems.add(title);
		return systems;
	}

	private static String lastPart(String path) {
		String p = path.replace('\\', '/');
		return p.substring(p.lastIndexOf('/') + 1);
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
