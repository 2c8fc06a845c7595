/*
 * Keeps a single static Bluetooth link to a bonded device. A successful connect starts a reader
 * thread that copies incoming chunks into a byte queue, and getBytes or getData drain that queue.
 * Registered callbacks hear about opening through onConnected, and about closing or read and write
 * failures through onError. Call connect before sendData or reading, and use close to stop the
 * reader and notify listeners.
 */
package com.ralmezo.platform;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.ble.ConnectionFactory;
import app.bluetooth.BluetoothManager2;
import app.vci.ConnectionCallback;
import diag.log.DiagConfig;
import connection.ConnectionClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("MissingPermission")
public class BluetoothComm {
    private static final String TAG = "BluetoothComm";
    private static Context context;
    private static int retryTimes;
    /**
     * The single reader thread. It is reused while alive, so repeated connects do not start a
     * second reader.
     */
    private static Thread thread;
    /**
     * Refreshed from DiagConfig on every doConnect. It gates hex logging of reads and sends.
     */
    private static boolean isPrint;

    /**
     * Filled by the reader thread and drained by getBytes and getData. Bulk adds and bulk polls
     * lock the queue itself.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<Byte>();
    /**
     * The reader loop runs while this is true. It is set after a successful connect and cleared by
     * close.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static ArrayList<ConnectionCallback> stateListeners = new ArrayList<ConnectionCallback>();

    private static ConnectionClient client = null;
    /**
     * The read chunk buffer, overwritten on every read. Only the reader thread touches it.
     */
    private static byte[] buff = new byte[512];


    /**
     * Returns false without connecting if the adapter is missing or off, the address is malformed,
     * the device reports no name, or the device is not bonded. The not-bonded case also closes any
     * existing client. A client that is still connected is reused, so connecting twice to the same
     * address skips the rebuild.
     */
    private static boolean doConnect(String address) {
        isPrint = DiagConfig.getInstance().hasDebugFile;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            return false;
        }
        if (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        BluetoothDevice device = null;
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            device = btAdapter.getRemoteDevice(address);
        }
        if (device == null || TextUtils.isEmpty(device.getName())) {
            return false;
        }

        // Discovery is cancelled first, because an ongoing scan competes with the connection
        // attempt.
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
            Log.d(TAG, ">>>>>>cancelDiscovery");
        }
        BluetoothDevice device1 = BluetoothManager2.findBoundDeviceByMac(address);
        if (device1 == null) {
            Log.e(TAG, ">>>>>>The pairing list does not exist");
            if (client != null) {
                client.close();
            }
            return false;
        }

        Log.d(TAG, String.format("start connect :name:%s,address:%s", device.getName(), device.getAddress()));
        if (client == null || !client.isConnected()) {
            client = ConnectionFactory.newBuilder(ConnectionFactory.ConnectionType.NORMAL);
            BluetoothManager2.isRestartBluetooth();
            client.resetStatus();
        } else {
            // a connection to another device is dropped before connecting
            if (!address.equals(client.getDeviceAddress())) {
                client.close();
            }
        }
        return client.connect(address);
    }

    /**
     * Loops until isRunning is cleared or a read throws. The first exception ends the loop and is
     * returned, and null means the flag stopped it.
     */
    private static Exception doRead() {
        Exception e = null;
        while (isRunning.get()) {
            try {
                readDoQueue();
            } catch (Exception e1) {
                e = e1;
                Log.e(TAG, "read Bluetooth data error:" + e.getMessage());
                e.printStackTrace();
                break;
            }
        }
        return e;
    }

    private static void doReadEx(String btAddress) {
        Exception e = doRead();
        Log.d(TAG, "------------->退出" + btAddress + " 读数据....");
        // A null e means the loop stopped normally; listeners receive it as is. If close already
        // ran and cleared isRunning, listeners were told then.
        synchronized (BluetoothComm.class) {
            // Checking under the class lock means only one of this thread or a concurrent close
            // runs close(e) and notifies listeners.
            if (isRunning.get()) {
                close(e);
            }
        }
    }

    public static void addStateListener(ConnectionCallback stateListener) {
        synchronized (stateListeners) {
            if (stateListeners.contains(stateListener)) {
                return;
            }
            stateListeners.add(stateListener);
        }
    }

    /**
     * Drops every registered listener of the given class except one equal to the new one, then
     * adds it. The inner add takes the same lock again, which Java allows, and skips duplicates.
     */
    public static void addStateListener(ConnectionCallback stateListener, Class cls) {
        ConnectionCallback listener;
        synchronized (stateListeners) {
            for (Iterator<ConnectionCallback> iterator = stateListeners.iterator(); iterator.hasNext(); ) {
                listener = iterator.next();
                if (cls.isInstance(listener) && !listener.equals(stateListener)) {
                    iterator.remove();
                }
            }
            addStateListener(stateListener);
        }
    }

    /**
     * Formats the first len bytes as uppercase hex, each followed by a space; for example, byte
     * 0x0A with len 1 gives "0A ".
     */
    private static String appendLog(byte[] mBuff, int len) {
        StringBuilder sb = new StringBuilder(mBuff.length * 3);
        for (int i = 0; i < len; i++) {
            sb.append(String.format(Locale.ENGLISH, "%02X ", (mBuff[i] & 0xff)));
        }
        return sb.toString();
    }

    public static void clearBuffer() {
        mQueue.clear();
    }

    public static synchronized void close() {
        Log.d(TAG, "------------->close");
        if (!isConnected()) {
            return;
        }
        close(null);
    }

    /**
     * While connected, this returns without notifying if the reader flag is already clear or the
     * thread is dead. Otherwise it stops the loop and closes the client. When the link is already
     * down, for example when the reader hit "connection break", it only clears the flag and
     * reports e to every listener.
     */
    public static synchronized void close(Exception e) {
        if (isConnected()) {
            if (!isRunning.get()) {
                return;
            }
            if (thread == null || !thread.isAlive()) {
                return;
            }
            isRunning.set(false);

            if (client != null) {
                client.close();
            }
        }
        isRunning.set(false);
        Log.d(TAG, "------------->postClosed");
        postClosed(e);
    }

    /**
     * onConnected is sent only after the link is up and the reader is running.
     */
    public static boolean connect(String btAddress) {
        retryTimes = 0;
        if (!connectWrap(btAddress)) {
            return false;
        }
        postOpened();
        return true;
    }

    private static boolean connectWrap(String btAddress) {
        if (!doConnect(btAddress)) {
            return false;
        }

        Log.d(TAG, "bluetooth connect success");
        isRunning.set(true);
        // A reader that is still alive resumes reading, because the flag was just set back to
        // true.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(() -> doReadEx(btAddress));
            thread.start();
        }
        return true;
    }


    /**
     * If the queue is empty and waitDataAvailable is positive, it waits that many milliseconds. It
     * returns -1 if a wait found nothing, 0 if no wait was asked for, and otherwise the number of
     * bytes copied. For example, 10 queued bytes, a buffer of length 8 and offset 2 copy 6 bytes.
     */
    public static int getBytes(byte[] buff, int offset, int waitDataAvailable) {
        if (mQueue.isEmpty() && waitDataAvailable > 0) {
            waitDataAvailable(waitDataAvailable);
        }
        if (mQueue.isEmpty()) {
            if (waitDataAvailable > 0) {
                return -1;
            } else {
                return 0;
            }
        }
        int j = 0;
        synchronized (mQueue) {
            j = Math.min(mQueue.size(), buff.length - offset);

            for (int i = 0; i < j; i++) {
                // getData and clearBuffer may empty the queue meanwhile
                Byte polled = mQueue.poll();
                if (polled == null) {
                    j = i;
                    break;
                }
                byte value = polled;
                if (value < 0) {
                    value += 256;
                }
                buff[offset + i] = (byte) value;
            }
        }
        return j;
    }

    /**
     * Returns the next byte as 0..255. For example, byte 0xF0 (-16) becomes 240. It returns 0xFFFF
     * when the queue is empty or the poll fails, such as unboxing null after another consumer
     * emptied it.
     */
    public static char getData() {
        if (mQueue.isEmpty()) {
            return 0xFFFF;
        }
        int value = -1;
        try {
            value = mQueue.poll();
            if (value < 0) {
                value += 256;
            }
        } catch (Exception e) {
            e.printStackTrace();
            value = 0xFFFF;
        }
        return (char) (value);
    }

    private static void logs(byte[] data, String tag, int len) {
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder(data.length * 3);
            for (int i = 0; i < len; i++)
                sb.append(String.format(Locale.ENGLISH, "%02X ", (data[i] & 0xff)));
            Log.d(tag, sb.toString());
        }
    }

    /**
     * Listeners are copied under the lock, so callbacks may add or remove listeners. Each
     * callback's exception is caught, so the others still get onError.
     */
    private static void postClosed(Exception e) {
        ArrayList<ConnectionCallback> listeners;
        synchronized (stateListeners) {
            listeners = new ArrayList<ConnectionCallback>(stateListeners);
        }
        for (ConnectionCallback valve : listeners) {
            try {
                valve.onError(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private static void postOpened() {
        ArrayList<ConnectionCallback> listeners;
        synchronized (stateListeners) {
            listeners = new ArrayList<ConnectionCallback>(stateListeners);
        }
        for (ConnectionCallback valve : listeners) {
            try {
                valve.onConnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throwing on a dropped link ends doRead, which then closes and notifies. Adding the whole
     * chunk under the queue lock keeps it from interleaving with a bulk poll in getBytes, and a
     * negative read length adds nothing.
     */
    private static void readDoQueue() throws IOException {
        if (!client.isConnected()) {
            throw new IOException("connection break");
        }
        int i, length = client.read(buff, buff.length);
        if (isPrint) {
            logs(buff, "BluetoothComm:read->", length);
        }
        synchronized (mQueue) {
            for (i = 0; i < length; i++) {
                mQueue.add(buff[i]);
            }
        }
    }


    public static void removeStateListener(ConnectionCallback stateListener) {
        synchronized (stateListeners) {
            if (stateListeners.contains(stateListener)) {
                stateListeners.remove(stateListener);
            }
        }
    }


    /**
     * Returns false when no link exists. A write exception closes the link and passes that
     * exception to the listeners.
     */
    public static boolean sendData(byte[] data) {
        if (!isConnected()) {
            return false;
        }
        try {
            if (isPrint) {
                logs(data, "BluetoothComm:send->", data.length);
            }
            return client.write(data);
        } catch (Exception e) {
            close(e);
        }
        return false;
    }

    public static void setContext(Context context) {
        BluetoothComm.context = context;
    }

    /**
     * Spins without sleeping until a byte arrives or timeout milliseconds pass, using CPU the
     * whole time.
     */
    private static void waitDataAvailable(int timeout) {
        long startTime = System.currentTimeMillis();
        while (mQueue.isEmpty() && ((System.currentTimeMillis() - startTime) < timeout)) {

        }
    }

    public static boolean isConnected() {
        return client != null && client.isConnected();
    }
}
