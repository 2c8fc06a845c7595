/*
 * Runs a native self-test in which a native library supplies a list of test items, and each item's
 * numeric code is run natively with its pass or fail sent to a notify callback. startSelfTest uses
 * an atomic flag and a live-thread check to avoid overlapping runs. It loads a second library,
 * reports the item list itself, then hands the list to a DispatchTask on a new thread.
 * runSelfTestItems walks the list, checks the flag before each item and frees the library at the
 * end. stopSelfTest clears the flag so the walk breaks before its next item.
 */
package com.peldatix.selftest;

import android.content.Context;
import android.text.TextUtils;

import app.dispatch.DispatchTask;

import diag.log.DiagLog;

import java.util.concurrent.atomic.AtomicBoolean;

import notify.SelfTestNotify;

public class SelfTester {

    public static final String TAG = SelfTester.class.getSimpleName();
    public static final String SELF_TEST_ITEM = "SelfTestItem";
    /**
     * Static and shared by all instances; only a constructor call that finds it null stores the
     * context and passes it to native code.
     */
    private static Context mContext = null;
    private AtomicBoolean isSelfTestInProgress = new AtomicBoolean(false);
    private Thread mSelfTestThread;
    private SelfTestNotify iSelfTestNotify;

    static {
        System.loadLibrary("jniselftest");
    }

    private static native void nativeSetContext(Context context);

    private static native boolean nativeSetDelayTimeout(int msec);

    private static native boolean nativeSelfTest(int funcCode);

    private static native String nativeGetLibVersion();

    private static native String nativeGetSelfTestItems();

    public SelfTester(Context context, SelfTestNotify iSelfTestNotify) {
        if (mContext == null) {
            mContext = context;
            nativeSetContext(mContext);
        }
        this.iSelfTestNotify = iSelfTestNotify;
    }

    private boolean selfTest(int javaFuncCode) {
        return nativeSelfTest(javaFuncCode);
    }

    public boolean isSelfTestInProgress() {
        return isSelfTestInProgress != null && isSelfTestInProgress.get();
    }

    public void startSelfTest() {
        if (isSelfTestInProgress != null) {
            if (isSelfTestInProgress.get()) return;
        }

        if (mSelfTestThread != null && mSelfTestThread.isAlive()) return;

        // Set before the library load, so later calls return at the checks above while this run is
        // being set up.
        isSelfTestInProgress.set(true);

        loadLibrary("libselftest.so");

        DiagLog.debugAlways("Self test start to run >>|JV_%s|LV_%s|<<",
                nativeGetVersion(), nativeGetLibVersion());

        String selfTestItems = nativeGetSelfTestItems();

        if (iSelfTestNotify != null) {
            // The first callback carries the raw item list with code 0 and true, and it is sent
            // even when the list is empty.
            iSelfTestNotify.onResult(selfTestItems, 0, true);
        }

        // With no items no thread is started, so the flag is cleared and the library freed here
        // instead.
        if (TextUtils.isEmpty(selfTestItems)) {
            isSelfTestInProgress.set(false);
            freeLibrary();
            return;
        }

        mSelfTestThread = new Thread(new DispatchTask(this, selfTestItems, 19));
        mSelfTestThread.start();
    }

    /**
     * Clearing the flag makes the item loop stop before its next item. The thread reference is
     * dropped only once the thread has finished.
     */
    public void stopSelfTest() {
        if (isSelfTestInProgress != null) {
            isSelfTestInProgress.set(false);
        }

        try {
            if (mSelfTestThread != null) {
                if (mSelfTestThread.isAlive()) {
                    mSelfTestThread.interrupt();
                } else {
                    mSelfTestThread = null;
                }
            }
        } catch (Exception e) {

        }
    }

    private void postSelfTestResult(int javaFuncCode, boolean result) {
        if (iSelfTestNotify != null) {
            iSelfTestNotify.onResult(SELF_TEST_ITEM, javaFuncCode, result);
        }
    }

    /**
     * Static entry point that runs the given instance's item walk, including the final library
     * free, on the caller's thread.
     */
    public static void runSelfTests(SelfTester selfTest, String selfTestItems) {
        selfTest.runSelfTestItems(selfTestItems);
    }

    /**
     * Runs each item of a '|'-separated list whose entries start with a numeric code followed by ','.
     *
     * @param selfTestItems the item list from the native library
     */
    private void runSelfTestItems(String selfTestItems) {
        final String split = "|";
        final String splitComma = ",";

        int javaFuncCode;
        String javaFuncText;

        // The bar is escaped because split takes a regex; for example "3,a|7,b" gives "3,a" and
        // "7,b", which yield codes 3 and 7.
        String[] strItems = selfTestItems.split("\\" + split);
        for (int i = 0; i < strItems.length; i++) {
            try {
                String[] codeResPair = strItems[i].split(splitComma);

                javaFuncText = codeResPair[0];

                // Checked before each item, so clearing the flag ends the loop ahead of the next
                // item's native call.
                if (isSelfTestInProgress != null) {
                    if (!isSelfTestInProgress.get()) {
                        break;
                    }
                }


                // For the last item the flag is cleared before its native test runs, not after it.
                if (i == strItems.length - 1) {
                    if (isSelfTestInProgress != null) {
                        isSelfTestInProgress.set(false);
                    }
                }

                // A non-numeric code throws NumberFormatException, which the catch below swallows,
                // so that item gets no callback and the loop goes on.
                javaFuncCode = Integer.parseInt(javaFuncText);
                postSelfTestResult(javaFuncCode, selfTest(javaFuncCode));

            } catch (Exception ignore) {

            }
        }
        // Reached after a break as well, so the library is freed whether the list ran out or the
        // run was stopped.
        freeLibrary();
    }

    private boolean loadLibrary(String soPath) {
        return nativeLoadLibrary(soPath);
    }

    private void freeLibrary() {
        nativeFreeLibrary();
    }

    private static native void nativeFreeLibrary();

    private static native String nativeGetVersion();

    private static native boolean nativeLoadLibrary(String soPath);

}
