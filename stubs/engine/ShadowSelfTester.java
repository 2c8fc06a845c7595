package engine;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native self tester libjniselftest.so and its libselftest.so behind
 * com.peldatix.selftest.SelfTester (a Robolectric shadow; the libraries are not rebuilt). The
 * test items ("code,name|...") and each item's result come from the VCI itself (engine.Vci, AT#ST
 * and AT#ST&lt;code&gt;) over the engine's link (engine.ShadowMyExport); with no VCI there are no items.
 */
@Implements(className = "com.peldatix.selftest.SelfTester", isInAndroidSdk = false)
public class ShadowSelfTester {

	static final String VERSION = "1.0.0-standin";

	private static Context context;
	private static int delayTimeout = 3000;
	private static String loaded;

	@Implementation
	protected static void __staticInitializer__() {
		// System.loadLibrary("jniselftest") is not reached; this class is the library.
	}

	@Implementation
	protected static void nativeSetContext(Context c) {
		context = c;
	}

	@Implementation
	protected static boolean nativeSetDelayTimeout(int msec) {
		if (msec <= 0) return false;
		delayTimeout = msec;
		return true;
	}

	@Implementation
	protected static boolean nativeLoadLibrary(String soPath) {
		loaded = soPath;
		return true;
	}

	@Implementation
	protected static void nativeFreeLibrary() {
		loaded = null;
	}

	@Implementation
	protected static String nativeGetVersion() {
		return VERSION;
	}

	@Implementation
	protected static String nativeGetLibVersion() {
		return loaded == null ? "" : VERSION;
	}

	@Implementation
	protected static String nativeGetSelfTestItems() {
		if (loaded == null) return "";
		String items = ShadowMyExport.ask("AT#ST");
		return items == null ? "" : items;
	}

	@Implementation
	protected static boolean nativeSelfTest(int funcCode) {
		if (loaded == null) return false;
		try {
			Thread.sleep(Math.min(delayTimeout, 50));
		} catch (InterruptedException e) {
			return false;
		}
		return "OK".equals(ShadowMyExport.ask("AT#ST" + funcCode));
	}
}
