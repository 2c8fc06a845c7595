/*
 * Text helpers that use Locale.ENGLISH throughout. They extract the scheme-and-host prefix of an
 * http, https or ftp URL, build a new date or decimal formatter on each call, and convert case
 * while passing null or empty input through unchanged.
 */
package com.draronex.diagnostic.framework;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextFormat {

    /**
     * Anchored at the start of the string, it matches the scheme and then everything up to the
     * first slash after "://".
     */
    public static final Pattern DOMAIN_PATTERN = Pattern.compile("^(https?|ftp)://([^/]+)");

    /**
     * 提取域名
     *
     * @param url
     * @return
     */
    public static String extractDomain(String url) {
        String domain = null;
        if (TextUtils.isEmpty(url)){
            return domain;
        }

        Matcher matcher = DOMAIN_PATTERN.matcher(url);
        if (matcher.find()){
            domain = matcher.group(0);
        }
        return domain;
    }

    public static SimpleDateFormat getDateFormat(String formatString) {
        // A new instance is built on each call, so unlike the FormatUtils cache no formatter is
        // shared between callers.
        return new SimpleDateFormat(formatString, Locale.ENGLISH);
    }

    public static final DecimalFormat getDecimalFormat(String formatString) {
        DecimalFormat formatter = new DecimalFormat(formatString, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        // The symbols given to the constructor are replaced by English symbols with the decimal
        // separator forced to '.'.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
        symbols.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(symbols);
        return formatter;
    }

    public static String toLowerCase(String targetString) {
        if (TextUtils.isEmpty(targetString)) {
            // Returning the argument itself means null stays null and "" stays "".
            return targetString;
        }
        return targetString.toLowerCase(Locale.ENGLISH);
    }

    public static String toUpperCase(String targetString) {
        if (TextUtils.isEmpty(targetString)) {
            return targetString;
        }
        return targetString.toUpperCase(Locale.ENGLISH);
    }

}
