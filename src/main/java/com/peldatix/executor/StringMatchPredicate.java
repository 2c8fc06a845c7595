/*
 * Matches collection elements against one stored string, such as a serial number or device name.
 * test casts the element to the type its opType needs (BluetoothDevice, VciDevice or
 * ResDeviceItemResult). It then calls a static matcher on BluetoothExecutor, ActionExecutor or
 * UserManagerExecutor with the text first. A collection of the wrong element type throws
 * ClassCastException on the first test.
 */
package com.peldatix.executor;

import android.bluetooth.BluetoothDevice;

import com.draronex.dcloud.result.ResDeviceItemResult;
import com.draronex.settings.model.VciDevice;

import java.util.function.Predicate;

public final class StringMatchPredicate implements Predicate {

    public final int opType;
    public final String text;

    public StringMatchPredicate(String text, int opType) {
        this.opType = opType;
        this.text = text;
    }

    @Override
    public final boolean test(Object o) {
        switch (opType) {
            case 0:
                return BluetoothExecutor.matchesDeviceNameForScan(text, (BluetoothDevice) o);
            case 1:
                return BluetoothExecutor.matchesVciSerialNo(text, (VciDevice) o);
            case 2:
                return ActionExecutor.matchesSerialNo(text, (ResDeviceItemResult) o);
            case 3:
                return BluetoothExecutor.matchesDeviceName(text, (BluetoothDevice) o);
            case 4:
                return BluetoothExecutor.matchesDeviceItemSerialNo(text, (ResDeviceItemResult) o);
            case 5:
                return BluetoothExecutor.matchesSerialNoEnvironment(text, (VciDevice) o);
            // Values other than 0 to 5 use UserManagerExecutor.isSerialNoMatch. Cases 2, 4 and
            // this one all take ResDeviceItemResult but call different matchers.
            default:
                return UserManagerExecutor.isSerialNoMatch(text, (ResDeviceItemResult) o);
        }
    }
}
