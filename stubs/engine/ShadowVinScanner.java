package engine;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native VIN scanner libjnivin.so behind com.peldatix.vinscan.VinScanner (a
 * Robolectric shadow; the library is not rebuilt). A scan asks the vehicle for its VIN through the
 * engine's link to the VCI (engine.ShadowMyExport, engine.Vci) and reports it through the up-call
 * onVinResultCallback: state 1 with each VIN found, then state 0 at the end. The scan log goes to
 * vinscan.log in the log path.
 */
@Implements(className = "com.peldatix.vinscan.VinScanner", isInAndroidSdk = false)
public class ShadowVinScanner {

	private static Context context;
	private static long mask = -1;
	private static String logPath;
	private static volatile Thread scan;
	private static volatile boolean stopped;

	@Implementation
	protected static void __staticInitializer__() {
		// System.loadLibrary("jnivin") is not reached; this class is the library.
	}

	@Implementation
	protected static void nativeSetContext(Context c) {
		context = c;
	}

	@Implementation
	protected static void nativeSetVinScanMask(long m) {
		mask = m;
	}

	@Implementation
	protected static void nativeSetLogPath(String path) {
		logPath = path;
	}

	@Implementation
	protected static void nativeGetVin(String sPath) {
		Thread old = scan;
		if (old != null && old.isAlive()) return;
		stopped = false;
		Thread thread = new Thread(() -> {
			String vin = ShadowMyExport.readVin();
			log("scan " + sPath + " mask " + Long.toHexString(mask) + ": " + vin);
			if (vin != null && !stopped) callback(1, vin);
			// a stopped scan ends without its VIN
			callback(0, null);
		}, "jnivin");
		thread.setDaemon(true);
		scan = thread;
		thread.start();
	}

	@Implementation
	protected static void nativeStopScan() {
		stopped = true;
	}

	private static void callback(int state, String vin) {
		try {
			java.lang.reflect.Method m = Class.forName("com.peldatix.vinscan.VinScanner", true, ShadowVinScanner.class.getClassLoader())
					.getDeclaredMethod("onVinResultCallback", int.class, String.class);
			m.setAccessible(true);
			m.invoke(null, state, vin);
		} catch (Exception e) {
			throw new IllegalStateException("up-call onVinResultCallback failed", e);
		}
	}

	private static void log(String line) {
		if (logPath == null) return;
		try (FileOutputStream out = new FileOutputStream(new File(logPath, "vinscan.log"), true)) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
		}
	}
}
