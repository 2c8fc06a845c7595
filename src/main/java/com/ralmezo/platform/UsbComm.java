/*
 * Provides a process-wide static USB link to a VCI device. connect installs a
 * DefaultVciConnection, routes device state changes to onDeviceStateChanged and sets the running
 * flag that doRead loops on when run by a ReadThread. Received bytes go into a shared queue that
 * getData and getBytes drain. close clears the flag and drops the client, which ends the read
 * loop; the loop then marks the device manager disconnected. Connection status is kept in
 * UsbDeviceManager's singleton.
 */
package com.ralmezo.platform;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;

import comm.VciClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import app.vci.DefaultVciConnection;
import app.vci.UsbDeviceManager;

import diag.log.DiagConfig;
import diag.log.DiagLog;

public class UsbComm {
    private static final String TAG = "UsbComm";
    private static IClientStateListener stateListener;
    /**
     * Received bytes in arrival order; doRead fills it, and getData and getBytes drain it,
     * possibly on other threads.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set by connect and cleared by close; doRead keeps looping only while it is true.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static VciClient client = null;
    private static CommType commType = CommType.Comm_USB;
    private static Thread thread;
    /**
     * Turns on hex logging of sent and received bytes; it is read from DiagConfig on each connect.
     */
    private static boolean isPrint = false;
    private static final int READ_BUFFER_SIZE = 256;
    private static byte[] readBuffer = new byte[READ_BUFFER_SIZE];
    private static int DEFAULT_READ_TIMEOUT = 500;

    /**
     * close
     */
    public static synchronized void close() {
        close(null);
    }

    public synchronized static void close(Exception e) {
        // Returns at once when not running, so repeated close calls change nothing.
        if (!isRunning.get()) {
            return;
        }
        isRunning.set(false);
        // The shared connected flag is cleared only when a client exists.
        if (client != null) {
            UsbDeviceManager.InstanceHolder.INSTANCE.connected = false;
        }
        client = null;
    }

    /**
     * @param paramName USB或IP
     * @return 始终返回 false
     */
    public static boolean connect(String paramName) {
        isPrint = DiagConfig.getInstance().hasDebugFile;
        if (!TextUtils.isEmpty(paramName) && paramName.equals("USB")) {
            // A new connection is made only when none exists or the device reports not connected;
            // otherwise the current client is reused.
            if (client == null || !UsbDeviceManager.InstanceHolder.INSTANCE.connected) {
                client = new DefaultVciConnection();
                UsbDeviceManager.InstanceHolder.INSTANCE.stateListener = (resultCode, ex) -> onDeviceStateChanged(resultCode, ex);
            }
            DiagLog.dd("%s usb device connect start...%s", "UsbDeviceManager", String.valueOf(true));
            DiagLog.dd("%s usb device connect replug...%s", "UsbDeviceManager", String.valueOf(true));
        }
        // The running flag is set even for a name other than "USB", in which case no client is
        // created.
        isRunning.set(true);
        return false;
    }

    /**
     * USB设备是否连接
     *
     * @return 是否连接
     */
    public static boolean isConnected() {
        if (client == null) {
            return false;
        }
        return UsbDeviceManager.InstanceHolder.INSTANCE.connected;
    }

    public static void clearBuffer() {
        mQueue.clear();
    }

    /**
     * 返回一个接收到的字节,不含符号位
     */
    public static char getData() {
        // Another thread can drain the queue between isEmpty and poll, so a null poll is handled
        // like an empty queue and returns the 65535 no-data marker.
        if (mQueue.isEmpty()) {
            return (char) 65535;
        }
        Byte aByte = mQueue.poll();
        if (aByte == null) {
            return (char) 65535;
        }
        int value = aByte.intValue();
        // Converts the signed byte to 0 to 255: byte -1 gives 255, and 0x7F stays 127.
        return (char) (value < 0 ? (256 + value) : value);
    }

    /**
     * 读字节流，返回值为实际收到的字节数，不要作为布尔值使用
     *
     * @param buffer  待收字节缓存
     * @param size    预设字节数
     * @param timeOut 超时时间
     * @return 真实收到的字节数
     */
    public static int getBytes(byte[] buffer, int size, int timeOut) {
        int len = 0, rs;

        // Polls the queue in a tight loop until size bytes are read or timeOut ms pass. For
        // example, size 4 with only 3 bytes arriving in time returns 3 once the timeout expires. A
        // timeOut of 0 returns 0 without reading.
        long start = System.currentTimeMillis();
        while (true) {
            long offset = System.currentTimeMillis() - start;
            if (offset >= timeOut) {
                break;
            } else if (len >= size) {
                break;
            } else {
                Byte aByte = mQueue.poll();
                if (aByte == null) {
                    continue;
                }
                rs = aByte.intValue();
                if (rs < 0) {
                    rs = 256 + rs;
                }
                buffer[len] = (byte) rs;
                len++;
                //满一包时直接跳出
                if (len == size) {
                    break;
                }
            }
        }

        return len;
    }

    /** 单包最大发送字节数 **/
    private final static int MAX_SEND_SIZE = 16 * 1024;

    /**
     * 发送字节流
     *
     * @param dat bytes
     * @return 发送结果
     */
    public static boolean sendData(byte dat[]) {
        if (client == null) {
            return false;
        }
        if (isPrint) {
            logs(dat, "UsbComm->send:", dat.length);
        }
        //分包
        if (dat != null && dat.length > MAX_SEND_SIZE) {
            int count = dat.length / MAX_SEND_SIZE; // 数据总共可以划分为几数据包
            if (dat.length % MAX_SEND_SIZE != 0) {
                count++;
            }
            if (count > 0) {
                Arrays.copyOfRange(dat, 0, --count == 0 ? dat.length : MAX_SEND_SIZE);
            }
        }
        return false;
    }

    /**
     * 设备状态通知
     *
     * @param resultCode 状态码
     * @param ex         错误信息
     */
    public static void notifyDeviceState(int resultCode, Exception ex) {
        // Lets outside code report a state change through the same path as the USB listener.
        onDeviceStateChanged(resultCode, ex);
    }

    /**
     * USB插拔状态监听器
     *
     * @param resultCode 状态码
     * @param ex         错误信息
     */
    private static void onDeviceStateChanged(int resultCode, Exception ex) {
        // For result code 1, MyExport.closeComm runs before the listener is told.
        if (resultCode == 1) {
            Log.d("UsbComm", ">>>>>>>>>>>>>>>>>执行closeComm:MyExport.COMM_TYPE_USB");
            MyExport.closeComm(MyExport.COMM_TYPE_USB);
        }
        if (stateListener != null) {
            stateListener.onDeviceState(resultCode, ex);
        }
    }

    public static void setStateListener(IClientStateListener stateListener) {
        UsbComm.stateListener = stateListener;
    }

    static Exception doRead() {
        Exception e = null;
        while (isRunning.get()) {
            try {
                // A dropped device ends the loop through the catch below, which records the
                // exception.
                if (!UsbDeviceManager.InstanceHolder.INSTANCE.connected) {
                    throw new IOException("connection break");
                }
                int length = 0;
                if (commType == CommType.Comm_USB) {
                    // USB 接收不返回数据
                    length = -1;
                }
                if (length > 0) {
                    if (isPrint) {
                        logs(readBuffer, "UsbComm->read:", length);
                    }
                    for (int i = 0; i < length; i++) {
                        mQueue.add(readBuffer[i]);
                    }
                }
            } catch (Exception error) {
                e = error;
                error.printStackTrace();
                break;
            }
        }
        Log.e(TAG, "USB 退出读取数据。。。。。。。。。。。");
        // However the loop ends, the device manager is marked disconnected. The return value is
        // the exception that ended the loop, or null when close stopped it.
        UsbDeviceManager manager = UsbDeviceManager.InstanceHolder.INSTANCE;
        DiagLog.dd("%s set disconnected...", "UsbDeviceManager");
        manager.connected = false;
        return e;
    }

    /**
     * usb 收发日志
     *
     * @param msg    信息
     * @param prefix 前缀
     * @param len    长度
     */
    private static void logs(byte[] msg, String prefix, int len) {
        // Null or empty input logs nothing; otherwise only the first len bytes are printed.
        if (msg == null || msg.length <= 0) {
            return;
        }
        StringBuilder ss = new StringBuilder(msg.length * 3);
        for (int i = 0; i < len; i++) {
            // Each byte becomes two hex digits and a space, so {0x0A, -1} logs "0A FF ".
            ss.append(String.format(Locale.ENGLISH, "%02X ", msg[i] & 0xFF));
        }
        Log.d(prefix, ss.toString());
    }

    public enum CommType {
        Comm_Socket,
        Comm_USB
    }
}
