/*
 * Provides null-tolerant string tests and two ways to take a file name from the end of a URL. Each
 * comparison helper returns false when either argument is null instead of throwing. The
 * case-insensitive prefix, suffix and contains checks lower-case both sides through FormatUtils,
 * while equalsIgnoreCase uses String's own rule.
 */
package com.draronex.diagnostic.framework;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringChecks {

    public static String getFileNameFromUrl(String url) {
        // 正则表达式，匹配URL路径中的文件名
        Pattern pattern = Pattern.compile("/([^/]+)$");
        Matcher matcher = pattern.matcher(url);

        // 如果找到匹配项，则返回文件名
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null; // 没有找到文件名
        }
    }

    public static String getFileNameFromUrlSimple(final String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String value = url;
        try {
            int idx = value.indexOf('?');
            if (idx > 0) {
                value = value.substring(0, idx);
            }

            idx = value.lastIndexOf('/');

            if (idx >= 0 && idx < value.length() - 1) {
                return value.substring(idx + 1);
            }
        } catch (Exception e) {
            // no exception here.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An empty result string gives true for any non-null target, as String.contains does.
     */
    public static boolean contains(String target, String result) {
        if (null == target || result == null) {
            return false;
        }
        return target.contains(result);
    }

    public static boolean containsIgnoreCase(String target, String result) {

        if (null == target || result == null) {
            return false;
        }
        return FormatUtils.toLowerCase(target).contains(FormatUtils.toLowerCase(result));
    }

    public static boolean startWith(String target, String result) {

        if (null == target || result == null) {
            return false;
        }
        return target.startsWith(result);
    }

    public static boolean startWithIgnoreCase(String target, String result) {

        if (null == target || result == null) {
            return false;
        }
        return FormatUtils.toLowerCase(target).startsWith(FormatUtils.toLowerCase(result));
    }

    public static boolean endWithIgnoreCase(String target, String result) {

        if (null == target || result == null) {
            return false;
        }
        return FormatUtils.toLowerCase(target).endsWith(FormatUtils.toLowerCase(result));
    }

    public static boolean equals(String target, String result) {

        if (null == target || result == null) {
            return false;
        }
        return target.equals(result);
    }

    public static boolean equalsIgnoreCase(String target, String result) {

        if (null == target || result == null) {
            return false;
        }
        return target.equalsIgnoreCase(result);
    }
}
