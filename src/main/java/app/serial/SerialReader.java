/*
 * Reads a serial device at 115200 baud on its own thread and reassembles frames byte by byte. Each
 * frame starts with 0x80 0x50 0x54, carries a big-endian payload length in the next two bytes and
 * ends with a one-byte checksum. Frames with a matching checksum are added to the listener's
 * receivedFrames; mismatches are logged in hex and dropped. open() starts the reader thread and
 * takes a process-wide wake lock once.
 */
package app.serial;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.draronex.appcore.diagnosis.TpmsSerialPortHandler;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.rpc.serialport.SerialPort;

import power.WakeLockHolder;
import diag.log.DiagConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 串口数据接收管理类.
 */
public final class SerialReader implements Runnable {

	/**
	 * 从串口读取到的数据.
	 */
	public List<Byte> buffer;

	/**
	 * 串口设备读终端.
	 */
	public SerialPort port;
	public boolean running;

	/**
	 * 是否要记录串口读取日志.
	 */
	public boolean logEnabled;
	public SerialListener listener;

	/**
	 * 构造函数.
	 */
	public SerialReader() {
		// Synchronized because open() clears it on the caller's thread while run() fills it on the
		// reader thread.
		buffer = Collections.synchronizedList(new ArrayList<>());
	}

	/**
	 * 打开串口.
	 */
	public void open(String deviceName, SerialListener listener) throws IOException {
		this.listener = listener;
		// Reopening drops the old port. The old thread then sees this.port differ from the port it
		// captured and leaves its loop.
		if (this.port != null) {
			//	停止关闭串口
			this.running = false;
			this.port.close();
			this.port = null;
		}

		//	串口读取日志
		logEnabled = DiagConfig.getInstance().hasDebugFile;

		this.port = new SerialPort(new File(deviceName), 115200, 0);
		this.running = true;
		buffer.clear();

		Log.e("SerialPort", ">>>>>>>>>>开始接收数据...");
		new Thread(this).start();

		// 保持唤醒锁，只申请一次
		WakeLockHolder wakeLockHolder = WakeLockHolder.getInstance();
		Context context = AppContext.getContext();
		synchronized (wakeLockHolder) {
			// The shared held flag limits the wake lock to a single acquisition however often
			// open() runs; nothing here releases it.
			if (!wakeLockHolder.held.get()) {
				(wakeLockHolder.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK,
								WakeLockHolder.class.getCanonicalName())).acquire();
				wakeLockHolder.held.set(true);
			}
		}
	}

	/**
	 * 当读取到1字节时进行处理.
	 *
	 * @param b 字节
	 */
	public void onByteReceived(byte b) {
		// The header test runs only when exactly three bytes are buffered. It drops the oldest
		// byte until 0x80 0x50 0x54 lines up, so later bytes accumulate only behind a valid
		// header.
		buffer.add(b);

		// 判断包头
		if (buffer.size() == 3 && !(buffer.get(0) == (byte) 0x80 &&
				buffer.get(1) == 0x50 && buffer.get(2) == 0x54)) {
			buffer.remove(0);
		}

		// 解析命令
		if (buffer.size() > 5) {
			// 命令长度
			int size = ((buffer.get(3) & 0xFF) << 8) | (buffer.get(4) & 0xFF);
			// 总命令大小
			int total = size + 6;
			// total counts 3 header bytes, 2 length bytes, the payload and 1 checksum byte, so
			// length 0x0002 gives 8. A frame longer than 255 bytes counts as noise, and its header
			// is dropped so the search restarts.
			if (total > 0xFF) {
				buffer.remove(0);
				buffer.remove(0);
				buffer.remove(0);
				return;
			}

			// 解析校验位
			if (total == buffer.size()) {
				byte[] rev = new byte[buffer.size()];
				for (int i = 0; i < rev.length; i++) {
					rev[i] = buffer.get(i);
				}

				// The checksum is the 8-bit truncated sum of every byte but the last. For example,
				// 80 50 54 00 00 sums to 0x124, so a valid empty frame ends with 0x24.
				byte verify = 0;
				for (int i = 0; i < rev.length - 1; i++) {
					verify += rev[i];
				}

				int verifyInt = verify & 0xFF;
				int validInt = rev[rev.length - 1] & 0xFF;
				if (verifyInt == validInt) {
					buffer.clear();
					// The listener must be a TpmsSerialPortHandler; the frame array itself is
					// handed over.
					if (this.listener != null) {
						((TpmsSerialPortHandler) this.listener).receivedFrames.add(rev);
					}
				} else {
					Log.e("error", ">>>>>>>>>>未知的命令");
					StringBuilder strRev = new StringBuilder(buffer.size() * 3);
					for (int i = 0; i < buffer.size(); i++) {
						strRev.append(String.format(Locale.ENGLISH, "%02X ", buffer.get(i) & 0xFF));
					}
					Log.e("error", strRev + "," + System.currentTimeMillis());
					Log.e("error", ">>>>>>>>>>未知的命令");

					buffer.clear();
				}
			}
		}
	}

	public void logRead(byte[] rev, int n) {
		// 如果启用了日志，则记录串口接收的数据
		if (!logEnabled) {
			return;
		}
		// Only the first n bytes are formatted, as two-digit hex separated by spaces.
		if (rev.length > 0) {
			StringBuilder strRev = new StringBuilder(rev.length * 3);
			for (int i = 0; i < n; i++) {
				strRev.append(String.format(Locale.ENGLISH, "%02X ", rev[i] & 0xFF));
			}
			Log.d("SerialPort:read->", strRev + "," + System.currentTimeMillis());
		}
	}

	@Override
	public void run() {
		SerialPort current = this.port;
		// The loop ends when running is cleared, when the port is replaced or nulled, or when a
		// read throws; there is no retry.
		while (running) {
			SerialPort port = this.port;
			if (port == null || port != current) {
				break;
			}
			try {
				byte[] rev = port.read();

				//	如果启用了日志，则记录串口接收的数据
				logRead(rev,rev.length);

				if (rev.length > 0){
					for (int i = 0; i < rev.length; i++) {
						onByteReceived(rev[i]);
					}
				}
			} catch (Exception e) {
				Log.e("SerialPort", ">>>>>>>>>>接收异常：");
				e.printStackTrace();
				break;
			}
		}
		Log.e("SerialPort", ">>>>>>>>>>退出数据接收...");
	}

	/**
	 * Holds one shared SerialReader, created when the holder class is first used.
	 */
	public static final class SingletonHolder {
		public static final SerialReader instance = new SerialReader();
	}
}
