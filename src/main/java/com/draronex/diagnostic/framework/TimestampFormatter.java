/*
 * Formats timestamps as "yyyy-MM-dd HH:mm:ss" through one lazily created shared instance, made by
 * double-checked locking on a volatile field. currentTimestamp reads the network clock on API 33
 * and later. It falls back to the system clock when that throws, then formats through the
 * singleton's synchronized format, which guards the SimpleDateFormat because it is not
 * thread-safe.
 */
package com.draronex.diagnostic.framework;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.text.SimpleDateFormat;

public final class TimestampFormatter {

    public static final String DATE_PATTERN_Y_M_D_H_M_S = "yyyy-MM-dd HH:mm:ss";

    public String pattern;
    public SimpleDateFormat formatter;

    /**
     * Rebuilds the formatter only when pattern differs from the constant, so the first call
     * creates it and later calls do nothing. format depends on this having run, since formatter
     * starts out null.
     */
    public final TimestampFormatter ensureFormatter() {
        if (!TextUtils.equals(pattern, DATE_PATTERN_Y_M_D_H_M_S)) {
            pattern = DATE_PATTERN_Y_M_D_H_M_S;
            formatter = new SimpleDateFormat(pattern);
        }
        return this;
    }

    public static volatile TimestampFormatter instance;

    public static TimestampFormatter getInstance() {

        if (null == instance) {
            synchronized (TimestampFormatter.class) {
                if (null == instance) {
                    instance = new TimestampFormatter().ensureFormatter();
                }
            }
        }
        return instance;
    }

    /**
     * format the current network timestamp, falls back to the local clock
     *
     * @return the formatted timestamp
     */
    public final String currentTimestamp() {
        // Formats through the shared instance rather than this, so the call works on any instance.
        TimestampFormatter timestampFormatter = getInstance().ensureFormatter();
        long timestamp;
        try {
            // currentNetworkTimeClock exists only from API 33 on. Its millis() throws
            // DateTimeException when no network time is known, and the catch handles that.
            timestamp = Build.VERSION.SDK_INT >= 33
                    ? SystemClock.currentNetworkTimeClock().millis()
                    : System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            timestamp = System.currentTimeMillis();
        }
        return timestampFormatter.format(timestamp);
    }

    /**
     * A long goes through DateFormat.format(Object), which treats a Number as epoch milliseconds.
     */
    public final synchronized String format(long timestamp) {
        return formatter.format(timestamp);
    }
}
