/*
 * Static bridge to a native VIN scanner. setContent stores a context and culture and passes the
 * context to native code, and setLogPath sends a log path plus a scan mask chosen from the culture
 * or the default locale. start asks native code to scan a path only while a context is set. Native
 * code reports back through onVinResultCallback, which forwards to the registered ResultCallback.
 * stop clears the callback and context, so start does nothing until setContent runs again, while
 * stopLow only stops the native scan.
 */
package com.peldatix.vinscan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import callback.ResultCallback;

import com.draronex.diagnostic.framework.CommonUtils;

import java.util.Locale;

public class VinScanner {

    private static Context mContent;
    private static ResultCallback notify;
    private static String selectedCulture;

    static {
        System.loadLibrary("jnivin");
    }

    private static native void nativeSetContext(Context context);

    private static native void nativeSetVinScanMask(long mask);

    private static native void nativeSetLogPath(String path);

    private static native void nativeGetVin(String sPath);

    private static native void nativeStopScan();

    public static void setContent(Context content, String culture) {
        mContent = content;
        selectedCulture = culture;
        nativeSetContext(content);
    }

    // called from native code with the scan state and the recognized VIN
    private static void onVinResultCallback(int istate, String vin) {
        Log.d("VinScanner", "istate=" + istate + ",vin=" + vin);
        // State 0 becomes onComplete and state 1 passes the VIN to onMessage, each only when a
        // callback is set; any other state is only logged.
        switch (istate) {
            case 0:
                if (notify != null) {
                    notify.onComplete();
                }
                break;
            case 1:
                if (notify != null) {
                    notify.onMessage(vin);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads selectedCulture, so the culture affects the mask only when setContent ran first;
     * otherwise the default locale decides.
     */
    public static void setLogPath(String path) {

        nativeSetLogPath(path);

        Locale local = Locale.getDefault();
        // Starts at -1 and becomes -5 only in the two branches below; every other case sends -1.
        long mask = -1;

        // A non-empty culture decides the mask alone, and the default locale is consulted only
        // when the culture is null or empty.
        if (!TextUtils.isEmpty(selectedCulture)) {
            if (CommonUtils.reverseCulture(selectedCulture).equalsIgnoreCase("CN")) {
                mask = -5;
            }
        } else {
            // A null locale or empty language keeps -1, and a language equal to Locale.CHINA's,
            // compared in lower case, gives -5.
            if (local == null || TextUtils.isEmpty(local.getLanguage())) {
            } else if (!local.getLanguage().toLowerCase(Locale.ENGLISH).equals(Locale.CHINA.getLanguage().toLowerCase(Locale.ENGLISH))) {

            } else {
                mask = -5;
            }
        }

        nativeSetVinScanMask(mask);
    }

    public static void start(String path) {
        if (mContent == null) {
            return;
        }
        nativeGetVin(path);
    }

    public static void stop() {
        // Cleared before the native stop, so results delivered after this point reach no callback.
        notify = null;
        mContent = null;
        nativeStopScan();
    }

    public static void stopLow() {
        nativeStopScan();
    }

    public static void setNotify(ResultCallback mNotify) {
        notify = mNotify;
    }
}
