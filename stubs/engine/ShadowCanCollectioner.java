package engine;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native CAN collector libjnicancollection.so and its libcancollection.so behind
 * com.peldatix.cancollection.CanCollectioner (a Robolectric shadow; the libraries are not rebuilt).
 * Start puts the VCI (engine.Vci) into CAN monitor mode (ATMA) over the engine's link
 * (engine.ShadowMyExport) and hands each frame to the up-call GetData(id, data) until stop.
 */
@Implements(className = "com.peldatix.cancollection.CanCollectioner", isInAndroidSdk = false)
public class ShadowCanCollectioner {

	private static Context context;
	private static String loaded;
	private static char lines;
	private static int speed;
	private static volatile Thread collector;
	private static volatile boolean running;

	@Implementation
	protected static void __staticInitializer__() {
		// System.loadLibrary("jnicancollection") is not reached; this class is the library.
	}

	@Implementation
	protected static void nativeSetContext(Context c) {
		context = c;
	}

	@Implementation
	protected static boolean nativeLoadLibrary(String l) {
		loaded = l;
		return true;
	}

	@Implementation
	protected static void nativeFreeLibrary() {
		loaded = null;
	}

	@Implementation
	protected static boolean nativeInit(char l, int s) {
		lines = l;
		speed = s;
		return loaded != null;
	}

	@Implementation
	protected static void nativeStart() {
		Link link = ShadowMyExport.currentLink();
		if (loaded == null || link == null || running) return;
		running = true;
		Thread thread = new Thread(() -> {
			link.send("ATMA\r");
			try {
				while (running) {
					String line = link.readLine(500);
					if (line == null || line.isEmpty() || line.startsWith(">")) continue;
					int space = line.indexOf(' ');
					if (space > 0) up(line.substring(0, space), line.substring(space + 1));
				}
			} catch (Exception e) {
			} finally {
				link.ask("", 1000);
			}
		}, "cancollection");
		thread.setDaemon(true);
		collector = thread;
		thread.start();
	}

	@Implementation
	protected static void nativeStop() {
		running = false;
		Thread thread = collector;
		if (thread != null) {
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
			}
		}
		collector = null;
	}

	private static void up(String id, String data) throws Exception {
		Class.forName("com.peldatix.cancollection.CanCollectioner", true, ShadowCanCollectioner.class.getClassLoader())
				.getMethod("GetData", String.class, String.class).invoke(null, id, data);
	}
}
