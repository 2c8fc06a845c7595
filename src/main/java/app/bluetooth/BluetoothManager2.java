package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.draronex.diagnostic.fwcom.bt.BluetoothUtils;

import java.util.List;

/**
 * Lookups in the list of bonded Bluetooth devices.
 */
public final class BluetoothManager2 {

    private BluetoothManager2() {
    }

    public static List<BluetoothDevice> findAllBoundDevices() {
        return BluetoothUtils.getBondedDevices();
    }

    /**
     * The bonded device with this MAC address (case ignored), or null.
     */
    public static BluetoothDevice findBoundDeviceByMac(String address) {
        for (BluetoothDevice device : findAllBoundDevices()) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Turns the adapter back on when it is off, before a new connection is made.
     */
    public static void isRestartBluetooth() {
        BluetoothAdapter adapter = BluetoothUtils.mAdapter;
        if (adapter != null && !adapter.isEnabled()) {
            BluetoothUtils.openBluetoothEnabled();
        }
    }
}
