package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native serial port library libserial_port.so behind
 * com.draronex.diagnostic.rpc.serialport.SerialPort (a Robolectric shadow; the library is not
 * rebuilt). open opens the device file for reading and writing (no line settings on a host) and
 * returns its descriptor, or null when it cannot be opened; close closes it.
 */
@Implements(className = "com.draronex.diagnostic.rpc.serialport.SerialPort", isInAndroidSdk = false)
public class ShadowSerialPort {

	private static final Map<FileDescriptor, RandomAccessFile> open = new HashMap<>();

	@RealObject
	private Object realPort;

	@Implementation
	protected static void __staticInitializer__() {
		// System.loadLibrary("serial_port") is not reached; this class is the library.
	}

	@Implementation
	protected static FileDescriptor open(String path, int baudrate, int flags) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "rw");
			synchronized (open) {
				open.put(file.getFD(), file);
			}
			return file.getFD();
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	protected void close() {
		FileDescriptor fd = ReflectionHelpers.getField(realPort, "mFd");
		RandomAccessFile file;
		synchronized (open) {
			file = open.remove(fd);
		}
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
			}
		}
	}
}
