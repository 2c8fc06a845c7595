/*
 * Provides a TCP link to a VCI at "host:port". connect closes any earlier link, opens the socket
 * with a 5000 ms timeout and starts a reader thread. That thread copies incoming bytes into a
 * queue until the stream ends, a read fails or the running flag is cleared. getData and getBytes
 * drain that queue, and sendData writes straight to the socket. close tears everything down in
 * order: first the flag, then the streams and socket, and last it waits for the reader thread.
 */
package com.ralmezo.platform;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiComm {
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<>();
    private static Socket mSocket = null;
    private static InputStream mInputStream = null;
    private static OutputStream mOutputStream = null;
    private static Thread mThread = null;
    private static AtomicBoolean mIsRunning = new AtomicBoolean(false);

    private static synchronized boolean connect(String IP) {
        // Starting with close means a second connect drops the first link and its reader thread
        // before opening a new one.
        close();
        try {
            if (TextUtils.isEmpty(IP)) {
                return false;
            }
            String IPS[] = IP.split(":");
            if (IPS==null ||IPS.length<2){
                return false;
            }

            // A non-numeric port throws NumberFormatException, and InetSocketAddress throws for a
            // port outside 0 to 65535; both are IllegalArgumentException, so connect returns
            // false.
            int Ports = Integer.parseInt(IPS[1]);
            mSocket = new Socket();
            InetSocketAddress ad = new InetSocketAddress(IPS[0], Ports);
            mSocket.connect(ad, 5000);
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
            // The reader starts only when no thread is recorded; close resets mThread to null, so
            // each connect after a close gets a new reader.
            if (mThread == null) {
                mIsRunning.set(true);
                mThread = new Thread() {
                    @Override
                    public void run() {
                        doRead();
                    }
                };
                mThread.start();
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void doRead() {
        // mIsRunning is set by connect before the reader thread starts.
        byte[] buffer = new byte[1024];
        while (mIsRunning.get()) {
            try {
                // Read errors are logged and end the loop. A -1 end-of-stream also
                // ends the loop.
                int len = mInputStream.read(buffer);
                if (len < 0) {
                    break;
                }
                for (int i = 0; i < len; i++)
                    mQueue.add(buffer[i]);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // Clears the flag even when the loop ends on its own, so later checks of mIsRunning see
        // the reader as stopped.
        mIsRunning.set(false);
    }

    private static synchronized boolean sendData(byte[] dat) {
        // Null or empty data, or no open stream, returns false without writing.
        if (dat == null || dat.length == 0 || mOutputStream == null) {
            return false;
        }
        try {
            // The whole array is written and then flushed; any I/O error returns false.
            mOutputStream.write(dat);
            mOutputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static synchronized void clearBuffer() {
        // Discards bytes that were received but not yet read.
        mQueue.clear();
    }

    private static synchronized void close() {
        // The flag is cleared and the streams and socket are closed before the join. This makes a
        // read blocked in the reader thread fail, so the thread can exit within the 3000 ms limit.
        mIsRunning.set(false);
        closeInputStream();
        closeOutputStream();
        closeSocket();
        closeThread();
    }

    private static void closeThread() {
        mIsRunning.set(false);
        if (mThread == null) {
            return;
        }
        if (mThread.isAlive()) {
            try {
                // Waits at most 3000 ms; if the thread is still alive after that, the reference is
                // dropped anyway.
                mThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mThread = null;
    }

    private static void closeSocket() {
        if (mSocket == null) {
            return;
        }
        try {
            mSocket.shutdownInput();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mSocket.shutdownOutput();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mSocket.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        mSocket = null;
    }

    private static void closeOutputStream() {
        if (mOutputStream == null) {
            return;
        }
        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mOutputStream = null;
    }

    private static void closeInputStream() {
        if (mInputStream == null) {
            return;
        }
        try {
            mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mInputStream = null;
    }

    private static synchronized boolean isConnected() {
        // True once a connection was made and close has not yet cleared the socket; a peer closing
        // the link shows up as the reader loop ending, not here.
        return mSocket != null && mSocket.isConnected();
    }

    private static synchronized char getData() {
        // 65535 is the no-data marker; bytes are returned as 0 to 255, so -128 becomes 128.
        if (mQueue.isEmpty()) {
            return 65535;
        }
        try {
            int rs = mQueue.poll().intValue();

            return (char) (rs < 0 ? 256 + rs : rs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 65535;
    }

    private static int getBytes(byte[] buffer, int size, int timeOut) {
        // Waits up to timeOut ms for data, then takes what is queued, at most size bytes.
        long end = System.currentTimeMillis() + timeOut;
        // Sleeps 1 ms per check; an interrupt stops the wait early, and whatever is queued is
        // still taken.
        while (mQueue.isEmpty() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (WifiComm.class) {
            int count = 0;
            // The count is capped by both size and buffer.length, and the loop stops as soon as
            // the queue is empty. For example, size 10 with 4 bytes queued returns 4.
            while (count < Math.min(size, buffer.length) && !mQueue.isEmpty()) {
                buffer[count++] = mQueue.poll();
            }
            return count;
        }
    }

}
