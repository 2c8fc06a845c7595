/*
 * Holds one Bluetooth RFCOMM connection to a bonded device and exposes it through the
 * ConnectionClient operations connect, read, write and close. The socket and both streams are
 * static, so every instance shares a single connection, while device and status belong to each
 * instance. connect has to succeed before read or write do anything. It reuses a socket that is
 * still connected, and otherwise builds a new one and stores its streams. An IOException in read
 * or write calls close, which nulls the shared fields so that isConnected turns false and later
 * calls fail at once.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.bluetooth.BluetoothManager2;

import com.draronex.diagnostic.fwcom.communicate.ConnectionStatus;

import connection.ConnectionClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import netutils.ConfigKeys;

public final class BluetoothSocketClient extends ConnectionClient {

    /**
     * Service UUID passed when the socket is created; the remote device must offer a service
     * record under this UUID or the connect call fails.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Static, so connect on any instance sets it and close on any instance clears it.
     */
    public static BluetoothSocket socket = null;
    public static InputStream inputStream = null;
    public static OutputStream outputStream = null;

    public BluetoothDevice device = null;
    public ConnectionStatus status;

    @Override
    public final boolean connect(String address) {
        // A live socket is reused as it is, and the address argument is not compared, so a call
        // for another device still returns true.
        if (socket != null && socket.isConnected()) {
            return true;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e("BluetoothSocketClient", ">>>adapter is null");
            return false;
        }
        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        // Only bonded devices are looked up, so an unknown or unpaired MAC gives null and connect
        // returns false.
        device = BluetoothManager2.findBoundDeviceByMac(address);
        if (device == null) {
            Log.e("BluetoothSocketClient", ">>>adapter.getRemoteDevice is null");
            return false;
        }
        // Discovery is stopped first because an active scan slows or disrupts the RFCOMM
        // connection attempt.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (Exception e) {
            Log.e("BluetoothSocketClient", ">>>getInputStream：" + e.getMessage());
            return false;
        }
        try {
            closeStreams();
            // Blocks until the link is up or fails with an IOException.
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e2) {
            StringBuilder sb = new StringBuilder();
            sb.append(">>>connect：");
            sb.append(device.getAddress());
            sb.append("--->");
            sb.append(e2.getMessage());
            Log.e("BluetoothSocketClient", sb.toString());
            // The failed socket is closed and nulled so isConnected reads false and the next
            // connect starts over.
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception ignored) {
            }
            closeStreams();
            return false;
        }
        return true;
    }

    @Override
    public final synchronized boolean close() {
        try {
            if (socket != null) {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        } finally {
            socket = null;
            inputStream = null;
            outputStream = null;
        }
    }

    @Override
    public final String getDeviceAddress() {
        return device == null ? null : device.getAddress();
    }

    @Override
    public final boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public final int read(byte[] bArr, int i) {
        if (inputStream == null) {
            return -1;
        }
        int i2 = 0;
        try {
            i2 = inputStream.read(bArr, 0, i);
            return i2;
        } catch (IOException ignored) {
            close();
            return i2;
        }
    }

    @Override
    public final void resetStatus() {
        this.status = ConfigKeys.DEFAULT_STATUS;
    }

    @Override
    public final boolean write(byte[] bArr) {
        if (isConnected() && outputStream != null) {
            try {
                outputStream.write(bArr);
                outputStream.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }
        return false;
    }

    public final void closeStreams() {
        InputStream inputStream2 = inputStream;
        if (inputStream2 != null) {
            try {
                inputStream2.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        OutputStream outputStream2 = outputStream;
        if (outputStream2 != null) {
            try {
                outputStream2.close();
                outputStream = null;
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }
}
