package com.draronex.diagnostic.framework;

import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: culture codes and charsets, hex and Base64 text,
 * quiet close, sleep, dates and version numbers.
 */
public final class CommonUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, no separators: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String byteArrayToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        return byteArrayToHexString(data, 0, data.length);
    }

    public static String byteArrayToHexString(byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * The reverse of byteArrayToHexString; either case is read. A null or empty text gives an
     * empty array, and an odd last digit is dropped.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return new byte[0];
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return data;
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeObject(Closeable closeable) {
        close(closeable);
    }

    /**
     * The ANSI code page of the culture, which package text files and the title sent to the
     * engine are written in: "zh-CN" gives GBK, "zh-TW" and "zh-HK" Big5, "ru" windows-1251,
     * western languages windows-1252. An empty culture gives UTF-8.
     */
    public static String cultureToCharsetName(String culture) {
        if (TextUtils.isEmpty(culture)) {
            return "UTF-8";
        }
        String[] parts = culture.split("-");
        String language = parts[0].toLowerCase(Locale.ENGLISH);
        String region = parts.length > 1 ? parts[1].toUpperCase(Locale.ENGLISH) : "";
        switch (language) {
            case "zh":
                return region.equals("TW") || region.equals("HK") || region.equals("MO") ? "Big5" : "GBK";
            case "cn":
                return "GBK";
            case "tw":
            case "hk":
                return "Big5";
            case "ja":
                return "Shift_JIS";
            case "ko":
                return "EUC-KR";
            case "ru":
            case "uk":
            case "bg":
            case "sr":
                return "windows-1251";
            case "pl":
            case "hu":
            case "cs":
            case "sk":
            case "ro":
            case "hr":
            case "sl":
                return "windows-1250";
            case "el":
                return "windows-1253";
            case "tr":
                return "windows-1254";
            case "he":
                return "windows-1255";
            case "ar":
            case "fa":
                return "windows-1256";
            case "lt":
            case "lv":
            case "et":
                return "windows-1257";
            case "vi":
            case "vn":
                return "windows-1258";
            case "th":
                return "TIS-620";
            default:
                return "windows-1252";
        }
    }

    /**
     * Drops the control characters (below 0x20, and DEL) that the UI cannot show, keeping tab and
     * line breaks: "A\u0000B\nC" gives "AB\nC".
     */
    public static String deleteSpecifiedCharactersForJsonFast(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean drop = (c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0x7F;
            if (drop && sb == null) {
                sb = new StringBuilder(text.length());
                sb.append(text, 0, i);
            } else if (!drop && sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? text : sb.toString();
    }

    /**
     * The "exp" claim (seconds) of a JWT's payload; 0 when the token is empty, malformed or has
     * no expiry.
     */
    public static long extractExpFromJwt(String token) {
        if (TextUtils.isEmpty(token)) {
            return 0;
        }
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return 0;
        }
        try {
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
            JSONObject json = JSON.parseObject(payload);
            return json == null ? 0 : json.getLongValue("exp");
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes a culture the way culture ids are kept: lower-case language, upper-case region, so
     * "EN-us" gives "en-US" and "DE" gives "de".
     */
    public static String fixCulture(String culture) {
        if (TextUtils.isEmpty(culture)) {
            return culture;
        }
        String[] parts = culture.trim().split("[-_]");
        if (parts.length < 2) {
            return parts[0].toLowerCase(Locale.ENGLISH);
        }
        return parts[0].toLowerCase(Locale.ENGLISH) + "-" + parts[1].toUpperCase(Locale.ENGLISH);
    }

    /**
     * A null pattern uses "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDate(Date date, String pattern) {
        return FormatUtils.simpleDate(TextUtils.isEmpty(pattern) ? "yyyy-MM-dd HH:mm:ss" : pattern, date);
    }

    /**
     * The app culture id for a device language and its language-region pair: Chinese picks
     * "zh-CN" or "zh-TW" by region, "en" gives "en-US", "hu" "hu-HU", "pt-BR" "br", "vi" "vn" and
     * "in" "id"; any other language is returned as it is.
     */
    public static String getCultureByLanguage(String language, String culture) {
        String region = "";
        if (!TextUtils.isEmpty(culture) && culture.indexOf('-') > 0) {
            region = culture.substring(culture.indexOf('-') + 1).toUpperCase(Locale.ENGLISH);
        }
        switch (language == null ? "" : language.toLowerCase(Locale.ENGLISH)) {
            case "zh":
                return region.equals("TW") || region.equals("HK") || region.equals("MO") ? "zh-TW" : "zh-CN";
            case "en":
                return "en-US";
            case "hu":
                return "hu-HU";
            case "pt":
                return region.equals("BR") ? "br" : "pt";
            case "vi":
                return "vn";
            case "in":
                return "id";
            default:
                return language;
        }
    }

    /**
     * The foreign culture tried when the device culture is not offered: English.
     */
    public static String getMainForeignCultrue() {
        return "en-US";
    }

    public static boolean isArm64() {
        return Process.is64Bit() && Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a");
    }

    /**
     * Text the charset cannot hold, or holding the replacement character a failed decode leaves,
     * counts as garbled.
     */
    public static boolean isGarbled(String text, String charset) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        if (text.indexOf('\uFFFD') >= 0) {
            return true;
        }
        return !Charset.forName(charset).newEncoder().canEncode(text);
    }

    /**
     * Digits only, at least one: "120" yes, "1.20" and "" no.
     */
    public static boolean isNumeric(String text) {
        return !TextUtils.isEmpty(text) && text.matches("[0-9]+");
    }

    /**
     * Digits with at most one decimal point between digits: "120" and "1.20" yes, "1.2.0" no.
     */
    public static boolean isNumericOrDecimal(String text) {
        return !TextUtils.isEmpty(text) && text.matches("[0-9]+(\\.[0-9]+)?");
    }

    /**
     * Two cultures match when they are equal ignoring case, or give the same language code: "en"
     * matches "en-US", "zh-CN" does not match "zh-TW".
     */
    public static boolean matchCulture(String culture1, String culture2) {
        if (TextUtils.isEmpty(culture1) || TextUtils.isEmpty(culture2)) {
            return false;
        }
        return culture1.equalsIgnoreCase(culture2) || reverseCulture(culture1).equals(reverseCulture(culture2));
    }

    /**
     * Compares dot-separated numbers part by part, a missing or empty part counting as 0: "1.10"
     * is newer than "1.9", "" older than "1.0". A part that is not a number throws
     * NumberFormatException.
     */
    public static int numericVersionCompare(String version1, String version2) {
        String[] parts1 = (version1 == null ? "" : version1.trim()).split("\\.");
        String[] parts2 = (version2 == null ? "" : version2.trim()).split("\\.");
        int count = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < count; i++) {
            long v1 = i < parts1.length && !parts1[i].trim().isEmpty() ? Long.parseLong(parts1[i].trim()) : 0;
            long v2 = i < parts2.length && !parts2[i].trim().isEmpty() ? Long.parseLong(parts2[i].trim()) : 0;
            if (v1 != v2) {
                return v1 < v2 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * The language code a culture is filed under (package files such as "CN_DATA.MDB", record
     * folders, cloud language codes): Chinese cultures give their region ("zh-CN" "CN", "zh-TW"
     * "TW"), others their language ("en-US" "EN", "de" "DE"). A code is returned upper-cased.
     */
    public static String reverseCulture(String culture) {
        if (TextUtils.isEmpty(culture)) {
            return "";
        }
        String[] parts = culture.split("-");
        if (parts.length > 1 && parts[0].equalsIgnoreCase("zh")) {
            return parts[1].toUpperCase(Locale.ENGLISH);
        }
        return parts[0].toUpperCase(Locale.ENGLISH);
    }

    /**
     * App culture ids are filed under the same language codes as package cultures.
     */
    public static String reverseAppCulture(String culture) {
        return reverseCulture(culture);
    }

    /**
     * Sleeps, ignoring an interrupt.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static String stringFromBase64(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return "";
        }
        return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static String stringToBase64(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Two bytes, high byte first: 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] toBytes(short value) {
        return ByteUtils.shortToByte(value);
    }

    /**
     * Removes the line breaks at the end of the text: "abc\r\n\n" gives "abc".
     */
    public static String trimEndLines(String text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
            end--;
        }
        return text.substring(0, end);
    }
}
