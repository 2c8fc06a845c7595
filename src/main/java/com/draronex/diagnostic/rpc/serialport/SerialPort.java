/*
 * Opens a serial device through the native "serial_port" library and exposes it as a pair of Java
 * streams over a single file descriptor. If the process cannot read or write the device node, the
 * constructor first runs a su binary that makes the node world readable and writable. It then
 * rechecks access. The native open returns the descriptor, which is wrapped in one FileInputStream
 * and one FileOutputStream. Every read and send helper goes through those two streams. Reads come
 * in blocking, ranged, polling-with-timeout and drain-what-is-available forms.
 */
package com.draronex.diagnostic.rpc.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private static final String TAG = "SerialPort";
    /**
     * Descriptor returned by the native open; both stream fields wrap it, so reads and writes go
     * to the same open device.
     */
    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * Uses /system/bin/su as the binary for granting access.
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        this(device, baudrate, flags, "/system/bin/su");
    }

    /**
     * Throws the unchecked SecurityException when granting access fails, and IOException when the
     * native open gives no descriptor.
     */
    public SerialPort(File device, int baudrate, int flags, String suhexBin) throws IOException {
        // Without read/write access, try to grant it through su.
        if (!device.canRead() || !device.canWrite()) {
            Process su = null;
            try {
                su = Runtime.getRuntime().exec(suhexBin);
                // The command goes to su's standard input, and the trailing exit ends the shell so
                // waitFor can return.
                String cmd = "chmod 666 " + device.getAbsolutePath() + "\nexit\n";
                su.getOutputStream().write(cmd.getBytes());
                // Closing su's stdin marks the end of the command input.
                su.getOutputStream().close();
                // The grant counts only if su exited with 0 and both access checks now pass.
                if (su.waitFor() != 0 || !device.canRead() || !device.canWrite()) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                // Any failure here, including the SecurityException thrown just above, is replaced
                // by a new SecurityException.
                e.printStackTrace();
                throw new SecurityException();
            } finally {
                if (su != null) {
                    // Runs on every path, so the su process is destroyed whether the grant worked
                    // or not.
                    su.destroy();
                }
            }
        }
        this.mFd = open(device.getAbsolutePath(), baudrate, flags);
        if (this.mFd == null) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }
        this.mFileInputStream = new FileInputStream(this.mFd);
        this.mFileOutputStream = new FileOutputStream(this.mFd);
    }

    /**
     * needXbin picks /system/xbin/su instead of /system/bin/su.
     */
    public SerialPort(File device, int baudrate, int flags, boolean needXbin) throws IOException {
        this(device, baudrate, flags, needXbin ? "/system/xbin/su" :  "/system/bin/su");
    }

    public native void close();

    private static native FileDescriptor open(String str, int i, int i2);

    public InputStream getInputStream() {
        return this.mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return this.mFileOutputStream;
    }

    /**
     * Returns -1 both at end of stream and when the read throws.
     */
    public int read(byte[] buffer, int offset, int len) {
        try {
            return this.mFileInputStream.read(buffer, offset, len);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // Polls until data is read or the timeout (ms) elapses; -1 on timeout.
    public int read(byte[] buffer, long timeout) throws IOException {
        try {
            long startTime = System.currentTimeMillis();
            // Loops on available() without sleeping; a timeout of 0 or less skips the loop and
            // returns -1 without reading. For example, with a timeout of 200 it keeps checking
            // until 200 ms have passed since startTime.
            while ((System.currentTimeMillis() - startTime) < timeout) {
                if (this.mFileInputStream.available() > 0) {
                    // Reads up to buffer.length bytes, so the count can be smaller than what
                    // available() reported.
                    int len = this.mFileInputStream.read(buffer);
                    if (len > 0) {
                        return len;
                    }
                }
            }
            return -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Precise rethrow lets the catch of Exception rethrow under the method's throws
            // IOException clause.
            throw ex;
        }
    }

    public int read(byte[] buffer) {
        try {
            return this.mFileInputStream.read(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // Polls until data is read or the timeout (ms) elapses; -1 on timeout.
    public int read(byte[] buffer, int offset, int len, long timeout) throws IOException {
        try {
            long startTime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - startTime) < timeout) {
                if (this.mFileInputStream.available() > 0) {
                    // Fills from offset onward, at most len bytes.
                    int a = this.mFileInputStream.read(buffer, offset, len);
                    if (a > 0) {
                        return a;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return -1;
    }

    /**
     * Sizes the array from one available() snapshot; returns an empty array, never null, when
     * nothing is waiting or on error.
     */
    public byte[] read() {
        try {
            int avl = this.mFileInputStream.available();
            if (avl > 0) {
                byte[] rev = new byte[avl];
                this.mFileInputStream.read(rev);
                return rev;
            }
            return new byte[0];
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Flushes after each write; reports failure as false instead of throwing.
     */
    public boolean send(byte[] buffer) {
        try {
            this.mFileOutputStream.write(buffer);
            this.mFileOutputStream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static {
        // Loads the native library when the class initialises, before open or close can be called.
        System.loadLibrary("serial_port");
    }
}
