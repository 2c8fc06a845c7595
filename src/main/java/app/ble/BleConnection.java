/*
 * Adapts the BleClient singleton to the ConnectionClient interface. The constructor fills the
 * client's context, adapter and GATT callback once. connect closes any earlier GATT handle, clears
 * state, opens a new link and arms a ten-second timeout. write splits a payload into 20-byte
 * chunks and sends the first, leaving the rest to BleClient's write callback. The link counts as
 * up once the GATT handle and both characteristics exist. BleClient reports outcomes through
 * onSuccess and onFailed, which pass them to the status listener.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import netutils.ConfigKeys;
import connection.ConnectionClient;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.fwcom.bt.ble.ConnectCallback;
import com.draronex.diagnostic.fwcom.communicate.ConnectionStatus;

import java.io.IOException;
import java.util.Arrays;

public final class BleConnection extends ConnectionClient implements ConnectCallback {

    public String address;
    /**
     * May be null. onSuccess and onFailed then report nothing.
     */
    public ConnectionStatus status;

    public BleConnection() {
        BleClient bleClient = BleClient.getInstance();
        Context context = AppContext.getContext();
        // Only the first BleConnection sets up the shared client. It stores the application
        // context, not the caller's.
        if (bleClient.context == null) {
            bleClient.context = context.getApplicationContext();
            bleClient.adapter = ((BluetoothManager) bleClient.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            bleClient.gattCallback = bleClient.new GattCallback();
        }
    }

    @Override
    public boolean close() {
        // Disconnects and clears state only when an adapter and handle exist. The handle is kept,
        // not closed, and the next connect closes it. Always returns true.
        BleClient bleClient = BleClient.getInstance();
        if (bleClient.adapter != null) {
            BluetoothGatt gatt = bleClient.gatt;
            if (gatt != null) {
                gatt.disconnect();
                bleClient.clearState();
            }
        }
        // Set even when nothing was disconnected, so the STATE_DISCONNECTED callback of this link
        // is not reported as a failure.
        bleClient.userDisconnected = true;
        bleClient.writeChar = null;
        BleClient.receivedBytes.clear();
        return true;
    }

    @Override
    public boolean connect(String addr) {
        this.address = addr;
        BleClient bleClient = BleClient.getInstance();
        // Android's getRemoteDevice throws IllegalArgumentException for a malformed address.
        // result is always true; success or failure arrives later through the callback.
        BluetoothDevice device = bleClient.adapter.getRemoteDevice(addr);
        boolean result = true;
        if (device != null) {
            // Only the most recent connecting instance receives the outcome callbacks.
            bleClient.callback = this;
            BluetoothDevice device1 = bleClient.adapter.getRemoteDevice(addr);
            if (device1 != null) {
                if (bleClient.gatt != null) {
                    try {
                        // The previous handle is closed before a new connectGatt; an exception
                        // here is only logged and the connect goes on.
                        bleClient.gatt.close();
                    } catch (Exception e) {
                        Log.d("BlueClient", e.getMessage());
                    }
                }
                bleClient.clearState();
                // autoConnect is false, so this is a single direct connection attempt.
                bleClient.gatt = device1.connectGatt(bleClient.context, false, bleClient.gattCallback);
                bleClient.mainHandler.removeCallbacksAndMessages(null);
                // Gives the attempt 10,000 ms to reach the point where both characteristics are
                // found, or ConnectTimeoutTask disconnects and reports failure.
                bleClient.mainHandler.postDelayed(new ConnectTimeoutTask(bleClient), 10_000);
            }
        }
        return result;
    }

    @Override
    public String getDeviceAddress() {
        // The stored address is exposed only while isConnected holds.
        if (!isConnected()) {
            return null;
        }
        return address;
    }

    @Override
    public boolean isConnected() {
        BleClient bleClient = BleClient.getInstance();
        // Same test ConnectTimeoutTask uses; true only once discovery has set both characteristics
        // on a live handle.
        return (bleClient.gatt != null) && (bleClient.writeChar != null) && (bleClient.notifyChar != null);
    }

    @Override
    public int read(byte[] buffer, int length) {
        return 0;
    }

    @Override
    public void resetStatus() {
        status = ConfigKeys.DEFAULT_STATUS;
    }

    @Override
    public boolean write(byte[] data) {
        BleClient bleClient = BleClient.getInstance();
        if (bleClient.writeChar == null) {
            return false;
        }
        // Discards chunks of an earlier payload that had not yet been sent.
        bleClient.writeQueue.clear();
        // split into packets of at most 20 bytes
        int num;
        // Rounds the chunk count up. Example: 45 bytes gives 45 / 20 + 1 = 3 chunks, [0,20),
        // [20,40) and [40,45); 40 bytes gives exactly 2.
        if (data.length %20 == 0) {
            num = data.length /20;
        } else {
            num = data.length /20 + 1;
        }
        for (int i = 0; i < num; i++) {
            byte[] tmp;
            if (i == num - 1) {
                tmp = Arrays.copyOfRange(data, 20 * i, data.length);
            } else {
                tmp = Arrays.copyOfRange(data, 20 * i, 20 * (i + 1));
            }
            bleClient.writeQueue.add(tmp);
        }
        // 如果是写操作
        if ((bleClient.writeChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            bleClient.writeChar.setValue(bleClient.writeQueue.get(0));
            bleClient.writeQueue.remove(0);
            bleClient.gatt.writeCharacteristic(bleClient.writeChar);
        } else if ((bleClient.writeChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            // Without response too, only the first chunk is sent now: GATT refuses a write while
            // one is pending, and onCharacteristicWrite, called for these writes as well, sends
            // each following chunk.
            bleClient.writeChar.setValue(bleClient.writeQueue.get(0));
            bleClient.writeQueue.remove(0);
            bleClient.gatt.writeCharacteristic(bleClient.writeChar);
        }
        return true;
    }


    @Override
    public void onFailed() {
        if (status !=null) {
            // Any failure, timeout or link drop reaches the listener as the same IOException.
            status.onState(false, new IOException("connection break"));
        }
    }

    @Override
    public void onSuccess() {
        if (status !=null) {
            status.onState(true, null);
        }
    }
}
