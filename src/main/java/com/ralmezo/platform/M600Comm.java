/*
 * Buffers bytes received on a USB serial port into a static queue and hands them out through
 * getBytes or getData, while sendData writes whole buffers to the port's write endpoint in one
 * bulk transfer. The serial event listener fills the queue, and the read methods drain it. lockObj
 * makes sends, getBytes drains and the USB-disabled handler's wait exclude one another. initM600
 * calls native initComm only after connect succeeds. The USB receiver reports state code 1 with an
 * IOException on disable and code 0 on enable to the registered IClientStateListener.
 */
package com.ralmezo.platform;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.vci.IClientStateListener;

import d2.AdasStatusTask;
import d2.SerialEvent;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.usbserial.UsbSerialControl;
import app.usbserial.UsbSerialDevice;
import app.vci.UsbDeviceManager;

import diag.log.DiagConfig;
import diag.log.DiagLog;

public class M600Comm {
    private static final String TAG = "M600Comm";
    /**
     * Shared monitor: sendData and getBytes hold it, so a write and a queue drain never overlap,
     * and the disabled handler holds it during its three-second wait, blocking both for that time.
     */
    private static final Object lockObj = new Object();
    /**
     * The event callback adds to this queue without taking lockObj, so it needs a concurrent
     * queue; getData also polls it without the lock.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<>();
    private static IClientStateListener stateListener;

    private static byte[] readBuffer = new byte[2048];
    private static UsbSerialDevice serial;
    private static int DEFAULT_READ_TIMEOUT = 500;
    /**
     * Turns on hex dumps of sent and received bytes; it is reread from the debug-file setting each
     * time connect runs.
     */
    private static boolean isPrint = false;

    /**
     * getListeningEvents returns 1, so the callback acts only on event type 1; any other type
     * falls through the switch and does nothing.
     */
    private static AdasStatusTask portDataListener = new AdasStatusTask() {

        @Override
        public void serialEvent(SerialEvent serialEvent) {
            switch (serialEvent.getEventType()) {
                case 1:
                    DiagLog.info("%s serialEvent bytesAvailable=" + serialEvent.getSerialPort().bytesAvailable(), TAG);
                    int bytesAvailable = serialEvent.getSerialPort().bytesAvailable();
                    final byte[] buf = new byte[bytesAvailable];
                    try {
                        // a closed port reads nothing
                        final UsbSerialDevice device = serial;
                        final int read = device.opened ? device.readBytes(buf, bytesAvailable, 3000) : -1;
                        // A read of 0 or -1 queues nothing; a short read queues only the first
                        // read bytes, in arrival order.
                        if (read > 0) {
                            for (int i = 0; i < read; i++) {
                                mQueue.add(buf[i]);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }

        @Override
        public int getListeningEvents() {
            return 1;
        }
    };

    public static boolean connect(String param) {
        Log.d(TAG, "M600 connect start");
        isPrint = DiagConfig.getInstance().hasDebugFile;
        Objects.requireNonNull(UsbDeviceManager.InstanceHolder.INSTANCE);
        Log.e(TAG, "error->no M600 usbDevice!!!!!!!");
        return false;
    }

    /**
     * Returns false when no device has been set; otherwise it mirrors the port's opened flag,
     * which is false after close.
     */
    public static boolean isConnected() {
        if (serial == null) {
            return false;
        }
        return serial.opened;
    }

    public static boolean initM600(String param) {
        if (!connect(param)) {
            return false;
        }
        DiagLog.info("M600 start call initComm", TAG);
        initComm(param);
        DiagLog.info("M600   call initComm finish", TAG);
        return true;
    }

    /**
     * Returns true only when the bulk transfer reports at least one byte written, with a 1000 ms
     * timeout. A closed port leaves writen at 0, and a missing connection or endpoint gives -1;
     * both return false. A partial write still returns true.
     */
    public static boolean sendData(byte[] data) {
        if (serial == null) {
            Log.e(TAG, "error->M600 is null,sending failure");
            return false;
        }
        synchronized (lockObj) {
            if (isPrint) {
                logs(data, "send->M600", data.length);
            }
            int writen = 0;
            if (serial.opened) {
                UsbSerialControl control = serial.control;
                UsbDeviceConnection connection = control.connection;
                UsbEndpoint endpoint = control.writeEndpoint;
                if (connection != null && endpoint != null) {
                    writen = connection.bulkTransfer(endpoint, data, data.length, 1000);
                } else {
                    writen = -1;
                }
            }
            return writen > 0;
        }
    }

    /**
     * Drops every byte received but not yet read; an empty queue returns at once without logging.
     */
    public static void clearBuffer() {
        if (mQueue.isEmpty()) {
            return;
        }
        Log.d(TAG, "clearBuffer!!!!!!!!!!!!!!!!!!!!!!!");
        mQueue.clear();
    }

    public static void close() {
        if (serial == null) {
            return;
        }
        serial.close();
    }

    public static void setStateListener(IClientStateListener stateListener) {
        M600Comm.stateListener = stateListener;
    }

    /**
     * On disable it holds lockObj for about three seconds, sleeping 20 ms per pass, then calls
     * native closeComm, reports state 1, and removes itself from the manager's receiver list. On
     * enable it only reports state 0.
     */
    private static UsbDeviceProvider.IUsbDeviceReceiver listener = new UsbDeviceProvider.IUsbDeviceReceiver() {
        @Override
        public void onUsbDeviceDisabled(UsbDeviceProvider usbDeviceProvider, UsbDevice usbDevice) {
            Log.d(TAG, "M600 Reconnecting...");
            long start = System.currentTimeMillis();
            synchronized (M600Comm.lockObj) {
                while ((System.currentTimeMillis() - start) < 3000) {
                    Objects.requireNonNull(UsbDeviceManager.InstanceHolder.INSTANCE);
                    CommonUtils.sleep(20);
                }
            }
            Log.d(TAG, "M600 disconnect !!!!!!!!!!!!!!!!!!!!!!!!!!!");
            closeComm();
            if (stateListener != null) {
                stateListener.onDeviceState(1, new IOException("UsbDevice disabled"));
            }
            UsbDeviceManager manager = UsbDeviceManager.InstanceHolder.INSTANCE;
            UsbDeviceProvider.IUsbDeviceReceiver receiver = M600Comm.listener;
            if (manager.receivers.contains(receiver)) {
                manager.receivers.remove(receiver);
            }
        }

        @Override
        public void onUsbDeviceEnabled(UsbDeviceProvider usbDeviceProvider, UsbDevice usbDevice) {
            if (stateListener != null) {
                stateListener.onDeviceState(0, null);
            }
        }
    };

    public static native void initComm(String param);

    public static native void closeComm();

    /**
     * Writes the first len bytes as two-digit upper-case hex, each followed by a space, e.g.
     * {0x0A, (byte)0xFF} with len 2 logs "0A FF ". A null or empty array logs nothing.
     */
    private static void logs(byte[] readByte, String tag, int len) {
        if (readByte == null || readByte.length <= 0) {
            return;
        }
        StringBuilder logReadBuilder = new StringBuilder(readByte.length * 3);
        for (int i = 0; i < len; i++) {
            logReadBuilder.append(String.format(Locale.ENGLISH, "%02X ", readByte[i] & 0xff));
        }
        Log.d(tag, logReadBuilder.toString());
    }

    /**
     * Copies up to nTimes queued bytes into pOutBuffer, so the buffer must hold at least nTimes.
     * While the queue is empty it loops without blocking until nTimeOut ms pass. Returns the count
     * copied, or -1 when no device is set. For example, nTimes 4 with only 2 bytes arriving
     * returns 2 after nTimeOut ms.
     */
    public static int getBytes(byte[] pOutBuffer, int nTimes, int nTimeOut) {
        synchronized (lockObj) {
            if (serial == null) {
                return -1;
            }
            long start = System.currentTimeMillis();
            DiagLog.info("%s getBytes start len=" + nTimes + ",timeout:" + nTimeOut, TAG);
            int realIndex = 0;
            while (((System.currentTimeMillis() - start) < nTimeOut) && realIndex < nTimes) {
                Byte aByte = mQueue.poll();
                if (aByte == null) {
                    continue;
                }
                pOutBuffer[realIndex] = aByte;
                if (pOutBuffer[realIndex] < 0) {
                    pOutBuffer[realIndex] += 256;
                }
                realIndex++;
                if (realIndex == nTimes) {
                    break;
                }
            }
            if (realIndex > 0 && isPrint) {
                logs(pOutBuffer, "getBytes->M600", realIndex);
            }
            DiagLog.info("%s getBytes end realIndex=" + realIndex, TAG);
            return realIndex;
        }
    }

    /**
     * 0xffff means no device or no queued byte; no byte value can produce it, because real bytes
     * come back as 0 to 255.
     */
    public static char getData() {
        if (serial == null) {
            return 0xffff;
        }
        Byte aByte = mQueue.poll();
        if (aByte == null) {
            return 0xffff;
        }
        if (isPrint) {
            Log.d(TAG, "getData:" + String.format(Locale.ENGLISH, "%02X ", aByte & 0xff));
        }
        // Widens a signed byte to its unsigned value, e.g. -1 + 256 gives 255.
        if (aByte < 0) {
            return (char) (aByte + 256);
        }
        return (char) (int) aByte;
    }

}
