package com.draronex.appcore.diagnosis;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.model.X2.AppCulture;

import java.util.function.Predicate;

/**
 * Matches a stream element against a text key; the mode tells what the elements are. Modes 1 and
 * 2 take dependency summaries (1: the summary is for package key, 2: it is for another package),
 * 5 and 6 culture names, 7 bonded Bluetooth devices named after serial number key, and 10
 * AppCultures with id key.
 */
public final class MatchPredicate2 implements Predicate {

    public final String key;
    public final int mode;

    public MatchPredicate2(String key, int mode) {
        this.key = key;
        this.mode = mode;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.mode) {
            case 1:
                return TextUtils.equals(((DiagnosticPackageInfo.DependencySummary) obj).id, this.key);
            case 2:
                return !TextUtils.equals(((DiagnosticPackageInfo.DependencySummary) obj).id, this.key);
            case 5:
            case 6:
                return CommonUtils.matchCulture((String) obj, this.key);
            case 7:
                return TextUtils.equals(((BluetoothDevice) obj).getName(), this.key);
            case 10:
                return TextUtils.equals(((AppCulture) obj).id, this.key);
            default:
                return false;
        }
    }
}
