package engine;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in for the native diagnostic engine (libdraronex): its link to the VCI. As the
 * real engine does through JNI, it calls the app's comm class chosen by the comm type (connect,
 * sendData, getData, clearBuffer, close, isConnected of com.ralmezo.platform.BluetoothComm,
 * UsbComm or WifiComm) and speaks the VCI's command/prompt protocol over it (see engine.Vci).
 */
final class Link {

	final int type;
	final String param;
	private final Class<?> comm;

	private Link(int type, String param, Class<?> comm) {
		this.type = type;
		this.param = param;
		this.comm = comm;
	}

	/** The app's comm class for a comm type, or null for a type without one (1, the built-in tty). */
	static String commClass(int type) {
		switch (type) {
			case 0:
				return "com.ralmezo.platform.BluetoothComm";
			case 3:
				return "com.ralmezo.platform.UsbComm";
			case 2:
			case 4:
			case 6:
				return "com.ralmezo.platform.WifiComm";
			default:
				return null;
		}
	}

	/** Connects through the comm class and checks that a VCI answers; null when none does. */
	static Link open(int type, String param) {
		String name = commClass(type);
		if (name == null || param == null) return null;
		try {
			Link link = new Link(type, param, Class.forName(name, true, Link.class.getClassLoader()));
			// UsbComm.connect always answers false and comes up later: its isConnected tells
			boolean connected = (Boolean) link.call("connect", new Class<?>[]{String.class}, param);
			for (int i = 0; !connected && i < 30; i++) {
				Thread.sleep(100);
				connected = link.isConnected();
			}
			if (!connected) return null;
			if (link.ask("ATZ", 3000) == null) {
				link.close();
				return null;
			}
			return link;
		} catch (Exception e) {
			return null;
		}
	}

	/** Sends one command and returns the answer before the prompt, or null on time-out or failure. */
	synchronized String ask(String command, long timeoutMillis) {
		try {
			call("clearBuffer", new Class<?>[0]);
			Boolean sent = (Boolean) call("sendData", new Class<?>[]{byte[].class}, (command + "\r").getBytes(StandardCharsets.US_ASCII));
			if (sent == null || !sent) return null;
			return readUntil('>', timeoutMillis);
		} catch (Exception e) {
			return null;
		}
	}

	/** Sends raw bytes (no answer awaited). */
	synchronized boolean send(String text) {
		try {
			return (Boolean) call("sendData", new Class<?>[]{byte[].class}, text.getBytes(StandardCharsets.US_ASCII));
		} catch (Exception e) {
			return false;
		}
	}

	/** Reads one line ('\r' ended); null when nothing complete came within the time-out. */
	synchronized String readLine(long timeoutMillis) throws Exception {
		return readUntil('\r', timeoutMillis);
	}

	private String readUntil(char end, long timeoutMillis) throws Exception {
		StringBuilder text = new StringBuilder();
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline) {
			char c = (Character) call("getData", new Class<?>[0]);
			if (c == 0xFFFF) {
				Thread.sleep(2);
				continue;
			}
			if (c == end) return text.toString().trim();
			text.append(c);
		}
		return null;
	}

	boolean isConnected() {
		try {
			return (Boolean) call("isConnected", new Class<?>[0]);
		} catch (Exception e) {
			return false;
		}
	}

	void close() {
		try {
			call("close", new Class<?>[0]);
		} catch (Exception e) {
		}
	}

	private Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = comm.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}
}
