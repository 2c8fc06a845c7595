package engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native diagnostic engine libdraronex.so behind com.ralmezo.platform.MyExport
 * (a Robolectric shadow, see src/test/resources/robolectric.properties; the engine is not rebuilt).
 *
 * It answers MyExport's native methods: comm set-up through the app's comm classes to the VCI
 * (engine.Link, engine.Vci), the VCI's serial number, type, versions, speed and voltages, firmware
 * download with progress, the shared UI state (share*) and the loading of a package. For a package
 * it "runs" (loadDynamicLibrary on the package folder holding libscan.so), it plays the package:
 * a menu of the package's own systems (link.json, link.txt, else the package's culture .cfg text),
 * and for a chosen system what it reads from the vehicle through the VCI. Each screen is a frame
 * laid out as app.vci.PacketFrame reads it, handed over through the up-call
 * performDiagUpdateInMainThread; the engine then waits for the Java side to restore its answer and
 * unlock, and goes on by the key it finds. Up-calls are made by name, as JNI does. A package is
 * loaded only when its licence checks out (dpack.v1.PackageTool.ValidateLicense), which the
 * licence stand-in never grants: the licence stays in force, and no package is played.
 */
@Implements(className = ShadowMyExport.CLASS, isInAndroidSdk = false)
public class ShadowMyExport {

	static final String CLASS = "com.ralmezo.platform.MyExport";

	/** Key byte the Java side writes for ESC / back (65532 in the low byte). */
	static final int KEY_ESC = 0xFC;
	/** Key byte the engine leaves in a frame until the Java side answers. */
	static final int KEY_NONE = 0xFF;

	private static final int HEADER = 16 + 128 + 128 + 4;

	private static final Object share = new Object();
	private static byte[] fixed = new byte[16];
	private static String title = "";
	private static String info = "";
	private static ByteArrayOutputStream body = new ByteArrayOutputStream();
	private static int readPtr;
	private static boolean locked;
	private static int delivered;
	private static String appName;

	private static final Map<Integer, Link> links = new HashMap<>();
	private static int commType = -1;
	private static boolean ignoreDownload;
	private static boolean smartEnter;
	private static byte oneTimeDataRecv;
	private static Context context;
	private static String logPath;
	private static final Set<String> callHandles = new HashSet<>();
	private static String zooPath;

	private static volatile Thread packageThread;
	private static volatile String packageHome;
	private static volatile boolean stopRequested;
	private static volatile boolean stopImmediately;

	@Implementation
	protected static void __staticInitializer__() {
		// System.loadLibrary("draronex") is not reached; this class is the engine.
	}

	// ---- set-up ---------------------------------------------------------------------------------

	@Implementation
	protected static void setContext(Context data, AssetManager data2) {
		context = data;
	}

	@Implementation
	protected static void SetVciOneTimeDataRecv(byte sendOneTimeDataToH360) {
		oneTimeDataRecv = sendOneTimeDataToH360;
	}

	@Implementation
	protected static void setConsole(String data) {
		upcall("writeConsole", new Class<?>[]{String.class}, data);
	}

	@Implementation
	protected static void startLog(String data) {
		logPath = data;
		log("start " + new java.util.Date());
	}

	@Implementation
	protected static void endLog() {
		log("end " + new java.util.Date());
		logPath = null;
	}

	@Implementation
	protected static String getLogPath() {
		return logPath;
	}

	/** The folder of the running package, where its records for the culture are kept. */
	@Implementation
	protected static String getDiagPath(String appPath) {
		String home = packageHome;
		if (home == null) return null;
		return new File(home, appPath == null ? "" : appPath).getPath();
	}

	// ---- comm and VCI ---------------------------------------------------------------------------

	@Implementation
	protected static void setComm(int type) {
		commType = type;
		synchronized (links) {
			if (!links.containsKey(type) && Link.commClass(type) != null && "com.ralmezo.platform.WifiComm".equals(Link.commClass(type))) {
				// the socket channel goes to the VCI plugged in on loopback
				Link link = Link.open(type, System.getProperty(Vci.ADDRESS_PROPERTY));
				if (link != null) links.put(type, link);
			}
		}
	}

	@Implementation
	protected static boolean initComm(int type, String param) {
		String address = param;
		if ("com.ralmezo.platform.WifiComm".equals(Link.commClass(type)) && (address == null || address.isEmpty())) {
			address = System.getProperty(Vci.ADDRESS_PROPERTY);
		}
		synchronized (links) {
			Link old = links.remove(type);
			if (old != null) old.close();
			Link link = Link.open(type, address);
			if (link == null) return false;
			links.put(type, link);
			log("connect " + type + " " + address);
			return true;
		}
	}

	@Implementation
	protected static void closeComm(int type) {
		synchronized (links) {
			Link link = links.remove(type);
			if (link != null) link.close();
		}
	}

	private static Link link() {
		synchronized (links) {
			Link link = links.get(commType);
			if (link == null && links.size() == 1) link = links.values().iterator().next();
			return link;
		}
	}

	static Link currentLink() {
		return link();
	}

	static String ask(String command) {
		Link link = link();
		if (link == null) return null;
		String answer = link.ask(command, 3000);
		log(command + " -> " + answer);
		return answer == null || answer.equals("?") ? null : answer;
	}

	@Implementation
	protected static HashMap<String, String> initBox() {
		HashMap<String, String> box = new HashMap<>();
		String serial = ask("AT@2");
		if (serial == null) return box;
		box.put("VciSN", serial);
		box.put("VciType", String.valueOf(shareGetVciType() & 0xFF));
		String model = ask("AT#M");
		box.put("VciModel", model == null ? "0" : model);
		box.put("BootVersion", String.valueOf(GetVciBootVersion()));
		return box;
	}

	@Implementation
	protected static void ignoreDownloadVci(boolean data) {
		ignoreDownload = data;
	}

	@Implementation
	protected static String GetVciSerialNumber() {
		return ask("AT@2");
	}

	@Implementation
	protected static byte shareGetVciType() {
		String type = ask("AT#T");
		return type == null ? 0 : (byte) Integer.parseInt(type, 16);
	}

	@Implementation
	protected static short shareGetVciVersion() {
		String version = ask("AT#V");
		return version == null ? 0 : (short) Integer.parseInt(version, 16);
	}

	@Implementation
	protected static int GetVciBootVersion() {
		String boot = ask("AT#B");
		return boot == null ? 0 : Integer.parseInt(boot);
	}

	@Implementation
	protected static int shareGetVciMaxSpeed() {
		String speed = ask("AT#S");
		return speed == null ? 0 : Integer.parseInt(speed);
	}

	@Implementation
	protected static boolean shareSwitchVciSpeed(int speed) {
		return "OK".equals(ask("AT#S" + speed));
	}

	/** High word 1 when read, low word the battery voltage in millivolts (MyExport decodes it). */
	@Implementation
	protected static int shareReadVehicleVoltage() {
		String volts = ask("ATRV");
		if (volts == null) return 0;
		int mv = Math.round(Float.parseFloat(volts.replace("V", "")) * 1000);
		return 0x10000 | (mv & 0xFFFF);
	}

	/** Millivolts on OBD pins 1 to 16, or null without a VCI. */
	@Implementation
	protected static short[] shareReadPinVoltage() {
		String pins = ask("AT#P");
		if (pins == null) return null;
		String[] values = pins.split(",");
		short[] result = new short[values.length];
		for (int i = 0; i < values.length; i++) result[i] = (short) Integer.parseInt(values[i].trim());
		return result;
	}

	@Implementation
	protected static boolean shareOpenSmartEnter() {
		smartEnter = link() != null;
		return smartEnter;
	}

	@Implementation
	protected static boolean shareCloseSmartEnter() {
		smartEnter = false;
		return true;
	}

	/** One automatic vehicle identification: true when the vehicle gave its VIN. */
	@Implementation
	protected static boolean shareSmartEnterOnce() {
		return smartEnter && readVin() != null;
	}

	static String readVin() {
		String answer = ask("0902");
		if (answer == null || !answer.startsWith("49 02 01")) return null;
		String[] hex = answer.substring(8).trim().split(" ");
		StringBuilder vin = new StringBuilder();
		for (String h : hex) if (!h.isEmpty()) vin.append((char) Integer.parseInt(h, 16));
		return vin.length() == 17 ? vin.toString() : null;
	}

	/**
	 * Writes the firmware file to the VCI block by block from the start address the app gives for
	 * the VCI type (up-call getStartAddressByVciType), reporting progress through
	 * performDownloadFirmwareUpdateInMainThread, then starts it under the file's version.
	 */
	@Implementation
	protected static boolean shareForceDownloadVci(byte updateVersion, String hexPath) {
		File file = hexPath == null ? null : new File(hexPath);
		if (file == null || !file.isFile() || link() == null) return false;
		try {
			byte[] image = Files.readAllBytes(file.toPath());
			@SuppressWarnings("unchecked")
			Pair<Integer, Short> start = (Pair<Integer, Short>) upcall("getStartAddressByVciType", new Class<?>[]{int.class}, updateVersion & 0xFF);
			int address = start.first;
			int block = start.second;
			Object version = Class.forName("com.ralmezo.platform.MyExportEnvironment", true, ShadowMyExport.class.getClassLoader())
					.getMethod("getVciFirmwareVersionForPath", String.class, String.class).invoke(null, file.getName(), hexPath);
			int blocks = Math.max(1, (image.length + block - 1) / block);
			for (int i = 0; i < blocks; i++) {
				int from = i * block;
				int to = Math.min(image.length, from + block);
				StringBuilder hex = new StringBuilder();
				for (int j = from; j < to; j++) hex.append(String.format(Locale.ENGLISH, "%02X", image[j]));
				if (!"OK".equals(ask(String.format(Locale.ENGLISH, "AT#FW%08X,%s", address + from, hex)))) return false;
				upcall("performDownloadFirmwareUpdateInMainThread", new Class<?>[]{int.class}, (i + 1) * 100 / blocks);
			}
			return "OK".equals(ask(String.format(Locale.ENGLISH, "AT#FWV%04X", ((Short) version) & 0xFFFF)));
		} catch (Exception e) {
			upcall("catchCrash", new Class<?>[]{String.class}, String.valueOf(e));
			return false;
		}
	}

	/** The zoo firmware (zoo.bin or zoo_sw.bin) the app prepared in that folder. */
	@Implementation
	protected static boolean initZoo(String pszToolSn) {
		for (String name : new String[]{"zoo.bin", "zoo_sw.bin"}) {
			File zoo = new File(pszToolSn, name);
			if (zoo.isFile()) {
				zooPath = zoo.getPath();
				return true;
			}
		}
		return false;
	}

	// ---- package --------------------------------------------------------------------------------

	@Implementation
	protected static boolean loadDynamicLibrary(String data) {
		return startPackage(data, "libscan.so");
	}

	@Implementation
	protected static boolean loadDynamicLibraryX64(String data) {
		return startPackage(data, "libscan_x64.so");
	}

	/** Ends the running package; it reports onCloseDynamicLibraryComplete when it is gone. */
	@Implementation
	protected static void closeDynamicLibrary() {
		stop(false);
	}

	/** Ends the running package at once, with no completion up-call (the caller makes it). */
	@Implementation
	protected static void closeDynamicLibraryImmediately() {
		stop(true);
	}

	@Implementation
	protected static void SaveDynamicCallHandle(byte[] newczlib) {
		synchronized (callHandles) {
			callHandles.add(hex(newczlib));
		}
	}

	@Implementation
	protected static void DeleteDynamicCallHandle(byte[] newczlib) {
		synchronized (callHandles) {
			callHandles.remove(hex(newczlib));
		}
	}

	private static boolean startPackage(String home, String library) {
		if (home == null || !new File(home, library).isFile()) return false;
		// The engine loads only a package whose licence (license.dat, bound to the device serial)
		// checks out; the licence tool stands in refusing, so no package is played.
		if (!com.draronex.diagnostic.dpack.v1.PackageTool.ValidateLicense(home,
				com.draronex.diagnostic.framework.DeviceInfo.getSerialNo())) return false;
		Thread old = packageThread;
		if (old != null && old.isAlive()) return false;
		stopRequested = false;
		stopImmediately = false;
		packageHome = home;
		synchronized (share) {
			locked = false;
		}
		Thread thread = new Thread(() -> {
			try {
				new StandInPackage(new File(home)).run();
			} catch (Throwable t) {
				upcall("catchCrash", new Class<?>[]{String.class}, String.valueOf(t));
			} finally {
				packageHome = null;
				packageThread = null;
				if (!stopImmediately) upcall("onCloseDynamicLibraryComplete", new Class<?>[0]);
			}
		}, "libscan");
		thread.setDaemon(true);
		packageThread = thread;
		thread.start();
		return true;
	}

	private static void stop(boolean immediately) {
		if (packageThread == null) return;
		stopImmediately = immediately;
		stopRequested = true;
		synchronized (share) {
			locked = false;
			share.notifyAll();
		}
	}

	static boolean stopRequested() {
		return stopRequested;
	}

	// ---- shared UI state ------------------------------------------------------------------------

	@Implementation
	protected static void shareInit(char data) {
		synchronized (share) {
			fixed = new byte[16];
			fixed[0] = (byte) data;
			fixed[11] = (byte) KEY_NONE;
			title = "";
			info = "";
			body.reset();
			readPtr = 0;
		}
	}

	@Implementation
	protected static void shareSetAppName(String data) {
		appName = data;
	}

	@Implementation
	protected static void shareSetTitle(String data) {
		synchronized (share) {
			title = data == null ? "" : data;
		}
	}

	@Implementation
	protected static void shareSetInfo(String data) {
		synchronized (share) {
			info = data == null ? "" : data;
		}
	}

	@Implementation
	protected static String shareGetTitle() {
		synchronized (share) {
			return title;
		}
	}

	@Implementation
	protected static String shareGetInfo() {
		synchronized (share) {
			return info;
		}
	}

	@Implementation
	protected static void shareSetTotal(long data) {
		putInt(12, (int) data);
	}

	@Implementation
	protected static long shareGetTotal() {
		return getInt(12) & 0xFFFFFFFFL;
	}

	@Implementation
	protected static void shareIncCount() {
		putShort(1, getShort(1) + 1);
	}

	@Implementation
	protected static void shareSetCount(int data) {
		putShort(1, data);
	}

	@Implementation
	protected static int shareGetCount() {
		return getShort(1);
	}

	@Implementation
	protected static void shareSetIndex(int data) {
		putShort(3, data);
	}

	@Implementation
	protected static int shareGetIndex() {
		return getShort(3);
	}

	@Implementation
	protected static void shareSetFocus(int data) {
		putShort(5, data);
	}

	@Implementation
	protected static int shareGetFocus() {
		return getShort(5);
	}

	@Implementation
	protected static void shareSetSel(int data) {
		putShort(7, data);
	}

	@Implementation
	protected static int shareGetSel() {
		return getShort(7);
	}

	@Implementation
	protected static void shareSetState(char data) {
		putByte(9, data);
	}

	@Implementation
	protected static char shareGetState() {
		return (char) getByte(9);
	}

	@Implementation
	protected static void shareSetFlag(char data) {
		putByte(10, data);
	}

	@Implementation
	protected static char shareGetFlag() {
		return (char) getByte(10);
	}

	@Implementation
	protected static void shareSetButton(char data) {
		putByte(11, data);
	}

	@Implementation
	protected static char shareGetButton() {
		return (char) getByte(11);
	}

	/** The mark travels in the button byte, as PacketFrame writes it. */
	@Implementation
	protected static void shareSetMark(char data) {
		putByte(11, data);
	}

	@Implementation
	protected static char shareGetMark() {
		return (char) getByte(11);
	}

	@Implementation
	protected static char shareGetType() {
		return (char) getByte(0);
	}

	@Implementation
	protected static void shareAddChar(char data) {
		synchronized (share) {
			body.write(data & 0xFF);
		}
	}

	@Implementation
	protected static void shareAddWord(int data) {
		synchronized (share) {
			body.write(data >> 8 & 0xFF);
			body.write(data & 0xFF);
		}
	}

	@Implementation
	protected static void shareAddDWord(long data) {
		synchronized (share) {
			body.write(ByteBuffer.allocate(4).putInt((int) data).array(), 0, 4);
		}
	}

	@Implementation
	protected static void shareAddFloat(float data) {
		synchronized (share) {
			body.write(ByteBuffer.allocate(4).putFloat(data).array(), 0, 4);
		}
	}

	@Implementation
	protected static void shareAddBinary(byte[] data) {
		synchronized (share) {
			if (data != null) body.write(data, 0, data.length);
		}
	}

	/** Ends the string added last (a 0 byte). */
	@Implementation
	protected static void shareTerminate() {
		shareAddChar((char) 0);
	}

	@Implementation
	protected static void shareResetPtr() {
		synchronized (share) {
			readPtr = 0;
		}
	}

	@Implementation
	protected static char shareGetChar() {
		synchronized (share) {
			byte[] b = body.toByteArray();
			return readPtr < b.length ? (char) (b[readPtr++] & 0xFF) : 0;
		}
	}

	@Implementation
	protected static int shareGetWord() {
		return (shareGetChar() << 8) | shareGetChar();
	}

	@Implementation
	protected static long shareGetDWord() {
		return ((long) shareGetWord() << 16) | shareGetWord();
	}

	@Implementation
	protected static float shareGetFloat() {
		return Float.intBitsToFloat((int) shareGetDWord());
	}

	@Implementation
	protected static String shareGetString() {
		synchronized (share) {
			byte[] b = body.toByteArray();
			int end = readPtr;
			while (end < b.length && b[end] != 0) end++;
			String s = new String(b, readPtr, end - readPtr, StandardCharsets.UTF_8);
			readPtr = Math.min(b.length, end + 1);
			return s;
		}
	}

	/** The rest of the body from the read pointer. */
	@Implementation
	protected static byte[] shareGetBinary() {
		synchronized (share) {
			byte[] b = body.toByteArray();
			byte[] rest = new byte[Math.max(0, b.length - readPtr)];
			System.arraycopy(b, Math.min(readPtr, b.length), rest, 0, rest.length);
			readPtr = b.length;
			return rest;
		}
	}

	@Implementation
	protected static void shareLock() {
		synchronized (share) {
			locked = true;
		}
	}

	@Implementation
	protected static void shareUnlock() {
		synchronized (share) {
			locked = false;
			share.notifyAll();
		}
	}

	@Implementation
	protected static boolean shareIsLocked() {
		synchronized (share) {
			return locked;
		}
	}

	/** The Java side has passed the last frame on to its client. */
	@Implementation
	protected static void shareAfterDiagUpdate() {
		synchronized (share) {
			delivered++;
		}
	}

	/** The frame as app.vci.PacketFrame reads it: fixed header, title, info, size, body. */
	@Implementation
	protected static byte[] shareSaveToData() {
		synchronized (share) {
			byte[] payload = body.toByteArray();
			ByteBuffer out = ByteBuffer.allocate(HEADER + payload.length);
			out.put(fixed);
			out.put(field(title));
			out.put(field(info));
			out.putInt(HEADER + payload.length);
			out.put(payload);
			return out.array();
		}
	}

	@Implementation
	protected static void shareRestoreFromData(byte[] data) {
		synchronized (share) {
			if (data == null) return;
			System.arraycopy(data, 0, fixed, 0, Math.min(16, data.length));
			if (data.length >= HEADER) {
				title = text(data, 16);
				info = text(data, 16 + 128);
				body.reset();
				body.write(data, HEADER, data.length - HEADER);
			}
			readPtr = 0;
		}
	}

	/**
	 * Shows the frame built in the shared state: locks it, tells the Java side through
	 * performDiagUpdateInMainThread, and waits for its unlock. Returns the key the Java side wrote
	 * (button byte, or the selection when only that was set), or -1 when the package is stopped.
	 */
	@Implementation
	protected static int shareShow() {
		synchronized (share) {
			fixed[11] = (byte) KEY_NONE;
			locked = true;
		}
		upcall("performDiagUpdateInMainThread", new Class<?>[0]);
		synchronized (share) {
			while (locked && !stopRequested) {
				try {
					share.wait(100);
				} catch (InterruptedException e) {
					return -1;
				}
			}
			if (stopRequested) return -1;
			int key = fixed[11] & 0xFF;
			return key != KEY_NONE ? key : ((fixed[7] & 0xFF) << 8 | (fixed[8] & 0xFF));
		}
	}

	// ---- helpers --------------------------------------------------------------------------------

	private static byte[] field(String s) {
		byte[] f = new byte[128];
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, f, 0, Math.min(127, b.length));
		return f;
	}

	private static String text(byte[] data, int from) {
		int end = from;
		while (end < from + 128 && data[end] != 0) end++;
		return new String(data, from, end - from, StandardCharsets.UTF_8);
	}

	private static void putByte(int at, int v) {
		synchronized (share) {
			fixed[at] = (byte) v;
		}
	}

	private static int getByte(int at) {
		synchronized (share) {
			return fixed[at] & 0xFF;
		}
	}

	private static void putShort(int at, int v) {
		synchronized (share) {
			fixed[at] = (byte) (v >> 8);
			fixed[at + 1] = (byte) v;
		}
	}

	private static int getShort(int at) {
		synchronized (share) {
			return (fixed[at] & 0xFF) << 8 | (fixed[at + 1] & 0xFF);
		}
	}

	private static void putInt(int at, int v) {
		synchronized (share) {
			ByteBuffer.wrap(fixed, at, 4).putInt(v);
		}
	}

	private static int getInt(int at) {
		synchronized (share) {
			return ByteBuffer.wrap(fixed, at, 4).getInt();
		}
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		if (b != null) for (byte x : b) s.append(String.format(Locale.ENGLISH, "%02X", x));
		return s.toString();
	}

	private static void log(String line) {
		String path = logPath;
		if (path == null) return;
		try (FileOutputStream out = new FileOutputStream(path, true)) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
		}
	}

	/** Calls a Java method of MyExport by name, as the native library does through JNI. */
	static Object upcall(String name, Class<?>[] types, Object... args) {
		try {
			Method method = Class.forName(CLASS, true, ShadowMyExport.class.getClassLoader()).getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(null, args);
		} catch (Exception e) {
			throw new IllegalStateException("up-call " + name + " failed", e);
		}
	}
}
