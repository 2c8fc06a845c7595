package engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the vehicle interface (VCI), the device the diagnostic engine talks to. It is a
 * small TCP server on loopback (127.0.0.1) that the engine reaches through the app's own comm
 * class com.ralmezo.platform.WifiComm ("host:port", comm type 6). It answers as an ELM327-style
 * device: each command ends with '\r', each answer ends with the prompt '>'. The VCI has a serial
 * number, type, boot version and firmware version of its own, and sits on a vehicle with a VIN, a
 * battery voltage and CAN traffic.
 *
 * Commands: ATZ reset, ATI identity, AT@2 serial number, AT#M model, AT#V firmware version (hex), AT#T type
 * (hex), AT#B boot version, AT#S max speed, AT#S&lt;n&gt; switch speed, ATRV battery voltage,
 * AT#P OBD pin voltages (mV), 0902 VIN, ATMA CAN monitor (until any byte comes in), AT#ST self
 * test items, AT#ST&lt;n&gt; run one item, AT#FW&lt;addr&gt;,&lt;hex&gt; write a firmware block,
 * AT#FWV&lt;ver&gt; start the written firmware.
 */
public final class Vci {

	/** System property holding "host:port" of the VCI plugged in (read by the engine stand-in). */
	public static final String ADDRESS_PROPERTY = "engine.vci";

	private static Vci plugged;

	public final String serialNumber;
	public final int type;
	public final int bootVersion;
	public final int model = 1;
	public volatile int firmwareVersion;
	public final String vin;
	public volatile int batteryMillivolts = 12600;
	public volatile int speed = 115200;
	public final int maxSpeed = 921600;
	public final String[] selfTestItems = {"1,Power supply", "2,CAN bus", "3,K-Line", "4,Memory"};
	/** Items of the self test that fail on this device (none by default). */
	public volatile String failingItems = "";
	/** How long the device takes to test one self-test item, in milliseconds. */
	public volatile int selfTestItemMillis;
	/** How long the vehicle takes to give its VIN, in milliseconds. */
	public volatile int vinMillis;
	/** The CAN frames the vehicle sends, as "id data" (an ATMA monitor repeats them). */
	public final String[] canFrames = {"7E8 03 41 0D 00", "7E8 04 41 0C 0B B8", "7DF 02 01 0D"};

	/** Bluetooth address once paired (pairBluetooth), else null. */
	public volatile String bluetoothAddress;

	private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	private ServerSocket server;

	public Vci(String serialNumber, int type, int bootVersion, int firmwareVersion, String vin) {
		this.serialNumber = serialNumber;
		this.type = type;
		this.bootVersion = bootVersion;
		this.firmwareVersion = firmwareVersion;
		this.vin = vin;
	}

	/**
	 * Plugs in one VCI for the process on a free loopback port and publishes its address under
	 * ADDRESS_PROPERTY: type 0x9A, firmware 0x0312, serial number the device.serial property (the
	 * bound device of the start command, default 986690000001).
	 */
	public static synchronized Vci plugIn() throws IOException {
		if (plugged == null) {
			Vci vci = new Vci(System.getProperty("device.serial", "986690000001"), 0x9A, 3, 0x0312, "1M8GDM9AXKP042788");
			vci.listen(0);
			plugged = vci;
		}
		return plugged;
	}

	/**
	 * Pairs the plugged-in VCI over Bluetooth (Robolectric's adapter, switched on): a bonded device
	 * named with the VCI's serial number. Returns its address.
	 */
	public static synchronized String pairBluetooth() throws IOException {
		Vci vci = plugIn();
		String address = "00:1B:DC:00:00:21";
		android.bluetooth.BluetoothDevice device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(address);
		vci.bluetoothAddress = address;
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		org.robolectric.shadows.ShadowBluetoothAdapter shadow = org.robolectric.shadow.api.Shadow.extract(adapter);
		shadow.setEnabled(true);
		shadow.setState(android.bluetooth.BluetoothAdapter.STATE_ON);
		java.util.Set<android.bluetooth.BluetoothDevice> bonded = new java.util.HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadow.setBondedDevices(bonded);
		return address;
	}

	public static synchronized Vci plugged() {
		return plugged;
	}

	public static synchronized void unplug() {
		if (plugged != null) {
			plugged.close();
			plugged = null;
			System.clearProperty(ADDRESS_PROPERTY);
		}
	}

	public void listen(int port) throws IOException {
		server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
		System.setProperty(ADDRESS_PROPERTY, address());
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread session = new Thread(() -> serve(socket), "vci-session");
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "vci-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public String address() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	public void close() {
		try {
			if (server != null) server.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Serves a tester on a stream pair of its own (the Bluetooth SPP link of
	 * engine.ShadowVciBluetoothDevice) until the link closes.
	 */
	public void attach(InputStream fromTester, OutputStream toTester) {
		Thread session = new Thread(() -> {
			try {
				serve(fromTester, toTester);
			} catch (IOException e) {
			}
		}, "vci-spp");
		session.setDaemon(true);
		session.start();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			serve(s.getInputStream(), s.getOutputStream());
		} catch (IOException e) {
		}
	}

	private void serve(InputStream in, OutputStream out) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = read(in)) >= 0) {
			if (c == '\n') continue;
			if (c != '\r') {
				line.append((char) c);
				continue;
			}
			String command = line.toString().trim().toUpperCase(Locale.ENGLISH).replace(" ", "");
			line.setLength(0);
			if (command.equals("ATMA")) {
				monitor(in, out);
			} else {
				String answer;
				try {
					answer = answer(command);
				} catch (RuntimeException e) {
					answer = "?";
				}
				out.write((answer + "\r\r>").getBytes(StandardCharsets.US_ASCII));
			}
			out.flush();
		}
	}

	/**
	 * One byte from the tester. A pipe whose last writing thread has ended reports "write end
	 * dead" until the next write from another thread; that is waited out, not taken as the end.
	 */
	private static int read(InputStream in) throws IOException {
		while (true) {
			try {
				return in.read();
			} catch (IOException e) {
				if (!(in instanceof java.io.PipedInputStream) || !String.valueOf(e.getMessage()).contains("dead")) throw e;
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					return -1;
				}
			}
		}
	}

	/** Sends the vehicle's CAN frames over and over until the tester sends any byte. */
	private void monitor(InputStream in, OutputStream out) throws IOException {
		int i = 0;
		while (in.available() == 0) {
			out.write((canFrames[i++ % canFrames.length] + "\r").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		read(in);
		out.write("STOPPED\r\r>".getBytes(StandardCharsets.US_ASCII));
	}

	synchronized String answer(String command) {
		if (command.equals("ATZ")) {
			speed = 115200;
			return "DRX VCI " + version();
		}
		if (command.equals("ATI")) return "DRX VCI " + version();
		if (command.equals("AT@2")) return serialNumber;
		if (command.equals("AT#V")) return String.format(Locale.ENGLISH, "%04X", firmwareVersion & 0xFFFF);
		if (command.equals("AT#T")) return String.format(Locale.ENGLISH, "%02X", type & 0xFF);
		if (command.equals("AT#M")) return String.valueOf(model);
		if (command.equals("AT#B")) return String.valueOf(bootVersion);
		if (command.equals("AT#S")) return String.valueOf(maxSpeed);
		if (command.startsWith("AT#S") && !command.startsWith("AT#ST")) {
			int wanted = Integer.parseInt(command.substring(4));
			if (wanted <= 0 || wanted > maxSpeed) return "?";
			speed = wanted;
			return "OK";
		}
		if (command.equals("ATRV")) return String.format(Locale.ENGLISH, "%.1fV", batteryMillivolts / 1000.0);
		if (command.equals("AT#P")) {
			// OBD pins 1..16: 4 and 5 are grounds, 16 is the battery, the bus pins idle at 2.5 V
			StringBuilder pins = new StringBuilder();
			for (int pin = 1; pin <= 16; pin++) {
				int mv = pin == 16 ? batteryMillivolts : (pin == 6 || pin == 14) ? 2500 : (pin == 7 ? batteryMillivolts : 0);
				pins.append(pin == 1 ? "" : ",").append(mv);
			}
			return pins.toString();
		}
		if (command.equals("0902")) {
			try {
				Thread.sleep(vinMillis);
			} catch (InterruptedException e) {
				return "?";
			}
			StringBuilder hex = new StringBuilder("49 02 01");
			for (byte b : vin.getBytes(StandardCharsets.US_ASCII)) hex.append(String.format(Locale.ENGLISH, " %02X", b));
			return hex.toString();
		}
		if (command.equals("AT#ST")) return String.join("|", selfTestItems);
		if (command.startsWith("AT#ST")) {
			String code = command.substring(5);
			for (String item : selfTestItems) {
				if (item.startsWith(code + ",")) {
					try {
						Thread.sleep(selfTestItemMillis);
					} catch (InterruptedException e) {
						return "?";
					}
					return ("," + failingItems + ",").contains("," + code + ",") ? "FAIL" : "OK";
				}
			}
			return "?";
		}
		if (command.startsWith("AT#FWV")) {
			if (firmware.size() == 0) return "?";
			firmwareVersion = Integer.parseInt(command.substring(6), 16);
			firmware.reset();
			return "OK";
		}
		if (command.startsWith("AT#FW")) {
			String[] parts = command.substring(5).split(",");
			if (parts.length != 2 || parts[1].length() % 2 != 0) return "?";
			for (int i = 0; i < parts[1].length(); i += 2) {
				firmware.write(Integer.parseInt(parts[1].substring(i, i + 2), 16));
			}
			return "OK";
		}
		return "?";
	}

	private String version() {
		return String.format(Locale.ENGLISH, "v%d.%02d", (firmwareVersion >> 8) & 0xFF, firmwareVersion & 0xFF);
	}
}
