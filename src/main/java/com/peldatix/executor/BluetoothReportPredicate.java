/*
 * Holds one target whose type depends on opType. Case 0 expects an AbstractVCIChannel and tests it
 * against BluetoothDevice elements. Every other value expects a String array and tests it against
 * DiagnosticReportModel elements through DiagnosticReportExecutor. A mismatched target or element
 * shows up as a ClassCastException inside test.
 */
package com.peldatix.executor;

import android.bluetooth.BluetoothDevice;

import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.diagnostic.fwcom.vci.AbstractVCIChannel;

import java.util.function.Predicate;

public final class BluetoothReportPredicate implements Predicate {

    public final int opType;
    public final Object target;

    public BluetoothReportPredicate(Object target, int opType) {
        this.opType = opType;
        this.target = target;
    }

    @Override
    public final boolean test(Object o) {
        switch (opType) {
            case 0:
                return BluetoothExecutor.matchesVciAddress((AbstractVCIChannel) target, (BluetoothDevice) o);
            default:
                return DiagnosticReportExecutor.matchesPdfFileName((String[]) target, (DiagnosticReportModel) o);
        }
    }
}
