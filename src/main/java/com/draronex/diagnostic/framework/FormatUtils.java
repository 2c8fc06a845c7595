/*
 * Formatting helpers. Date patterns map to one cached SimpleDateFormat each, and every simpleDate
 * overload ends in a call that locks that shared formatter while formatting. String formatting and
 * case conversion use Locale.ENGLISH. stringFileSize picks a binary unit by size.
 */
package com.draronex.diagnostic.framework;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class FormatUtils {

    /**
     * Units are binary: a KB is 1024 bytes, an MB is 1,048,576 bytes and a GB is 1,073,741,824
     * bytes.
     */
    public static final long KB = 1024;
    public static final long MB = KB * 1024;
    public static final long GB = MB * 1024;

    /**
     * A raw map from pattern string to SimpleDateFormat, written only inside the synchronized
     * getters below.
     */
    public static final HashMap FORMAT_CACHE = new HashMap();//格式缓存

    public static final synchronized SimpleDateFormat getSimpleDateFormat() {
        // Each pattern gets one formatter on first use, and later calls return that same instance.
        if (FORMAT_CACHE.get("yyyy-MM-dd HH:mm:ss") == null) {
            FORMAT_CACHE.put("yyyy-MM-dd HH:mm:ss", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH));
        }
        return (SimpleDateFormat) FORMAT_CACHE.get("yyyy-MM-dd HH:mm:ss");
    }

    public static final synchronized SimpleDateFormat getSimpleDateFormat(String simpleDateFormatter) {
        if (FORMAT_CACHE.get(simpleDateFormatter) == null) {
            FORMAT_CACHE.put(simpleDateFormatter, new SimpleDateFormat(simpleDateFormatter, Locale.ENGLISH));//以英文格式化文本
        }
        return (SimpleDateFormat) FORMAT_CACHE.get(simpleDateFormatter);
    }

    public static final String simpleDate(String simpleDateFormatter, long millis) {
        SimpleDateFormat format = getSimpleDateFormat(simpleDateFormatter);
        // The cached formatter is shared between callers, so formatting holds its lock to keep
        // concurrent calls from interleaving on its internal state.
        synchronized (format) {
            return format.format(millis);
        }
    }

    public static final String simpleDate(String simpleDateFormatter, Date date) {
        SimpleDateFormat format = getSimpleDateFormat(simpleDateFormatter);
        synchronized (format) {
            return format.format(date);
        }
    }

    public static final String simpleDate() {
        // Formats the current time with the default pattern through the String overload.
        return simpleDate("yyyy-MM-dd HH:mm:ss");
    }

    public static final String simpleDate(long millis) {
        return simpleDate("yyyy-MM-dd HH:mm:ss", millis);
    }

    public static final String simpleDate(String simpleDateFormatter) {
        return simpleDate(simpleDateFormatter, System.currentTimeMillis());
    }

    public static final String simpleDate(Date date) {
        return simpleDate("yyyy-MM-dd HH:mm:ss", date);
    }

    public static final String string(String sourceString, Object... formatArgs) {
        return string(Locale.ENGLISH, sourceString, formatArgs);
    }

    public static final String string(Locale locale, String sourceString, Object... formatArgs) {
        return String.format(locale, sourceString, formatArgs);
    }

    public static final String string2LowerCase(String sourceString, Object... formatArgs) {
        return toLowerCase(string(Locale.ENGLISH, sourceString, formatArgs));
    }

    public static final String string2UpperCase(String sourceString, Object... formatArgs) {
        return toUpperCase(string(Locale.ENGLISH, sourceString, formatArgs));
    }

    public static final String stringFileSize(long size) {
        // Example: 500 gives "500 B", and 1536 gives 1536/1024 = "1.50 KB". Negative sizes also
        // take this first branch.
        if (size < FormatUtils.KB) {//不足1KB
            return FormatUtils.string("%d B", size);
        } else if (size < FormatUtils.MB) {//不足1MB
            return FormatUtils.string("%.2f KB", (1D * size) / FormatUtils.KB);
        } else if (size < FormatUtils.GB) {//不足1GB
            return FormatUtils.string("%.2f MB", (1D * size) / FormatUtils.MB);
        } else {
            return FormatUtils.string("%.2f GB", (1D * size) / FormatUtils.GB);
        }
    }

    public static final String toLowerCase(String targetString) {
        // Null or empty input gives "", unlike TextFormat.toLowerCase, which returns the input
        // unchanged.
        return TextUtils.isEmpty(targetString) ? "" : targetString.toLowerCase(Locale.ENGLISH);
    }

    public static final String toUpperCase(String targetString) {
        return TextUtils.isEmpty(targetString) ? "" : targetString.toUpperCase(Locale.ENGLISH);
    }

}
