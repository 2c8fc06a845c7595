/*
 * Filters collections against one BluetoothDevice. test casts each element to the type its opType
 * expects and hands the device and the element to a BluetoothExecutor matcher. The Predicate is
 * raw, so an element of the wrong type only fails inside test, with a ClassCastException.
 */
package com.peldatix.executor;

import android.bluetooth.BluetoothDevice;

import com.draronex.settings.model.VciDevice;

import java.util.function.Predicate;

public final class BluetoothDevicePredicate implements Predicate {

    public final int opType;
    public final BluetoothDevice device;

    public BluetoothDevicePredicate(BluetoothDevice device, int opType) {
        this.opType = opType;
        this.device = device;
    }

    @Override
    public final boolean test(Object o) {
        switch (opType) {
            case 0:
                return BluetoothExecutor.matchesVciSerialName(device, (VciDevice) o);
            case 1:
                return BluetoothExecutor.matchesListedAddress(device, (BluetoothExecutor.BluetoothModel) o);
            case 2:
                return BluetoothExecutor.matchesBondedAddress(device, (BluetoothDevice) o);
            // Values other than 0 to 2 use the model-address matcher. Case 1 and this case take
            // the same BluetoothModel type but call different matchers.
            default:
                return BluetoothExecutor.matchesModelAddress(device, (BluetoothExecutor.BluetoothModel) o);
        }
    }
}
