/*
 * Routes diagnostic messages to Android's Log. The print path formats with an English locale,
 * prefixes "--", and logs under the fixed A200LOG tag. printLevel and printLongString instead take
 * an explicit LogLevel and tag, and printLongString splits text into 2048-character pieces.
 * Formatting failures inside print are caught and reported as error lines rather than thrown to
 * the caller.
 */
package diag.log;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.ArrayUtil;

import java.util.Locale;

public final class DiagLog {
    public static final String TAG = "A200LOG";

    /**
     * The declaration order fixes the ordinals that printLevel branches on, so reordering these
     * constants changes which Log method each level reaches.
     */
    public enum LogLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        VERBOSE
    }

    public static void printLevel(LogLevel logLevel, String tag, String message) {
        // ordinals: DEBUG 0, INFO 1, WARNING 2, ERROR 3, VERBOSE 4
        int ordinal = logLevel.ordinal();
        if (ordinal == 3) {
            Log.e(tag, message);
            return;
        }
        if (ordinal == 2) {
            Log.w(tag, message);
            return;
        }
        if (ordinal == 1) {
            Log.i(tag, message);
        } else if (ordinal == 0) {
            Log.d(tag, message);
        } else {
            // All five constants are handled above; this return is reached only for an ordinal
            // outside 0 to 4.
            if (ordinal != 4) {
                return;
            }
            Log.v(tag, message);
        }
    }

    /**
     * Reads the flag fixed when the shared DiagConfig was first built, so creating debug.txt later
     * has no effect while that instance lives.
     */
    public static boolean showLog() {
        return DiagConfig.getInstance().hasDebugFile;
    }

    /**
     * level must match one of the exact strings in the switch; any other value leaves i at -1, and
     * nothing is logged. The numbers here run opposite to the LogLevel ordinals: ERROR is 0 in
     * this method but 3 in printLevel.
     */
    public static final void print(String level, boolean always, String format, Object... argv) {
        String text = "";
        try {
            if (always || showLog()) {
                // A null or empty format skips String.format and ignores argv, so the logged
                // message is just "--".
                if (!TextUtils.isEmpty(format)) {
                    // A format that does not fit its arguments throws IllegalFormatException,
                    // which the catch block turns into error lines.
                    text = String.format(Locale.ENGLISH, format, argv);
                }
                TextUtils.isEmpty(TAG);
                String message = "--" + text;
                int i = -1;
                // A null level makes the string switch throw NullPointerException, which is also
                // caught below.
                switch (level) {
                    case "VERBOSE":
                        i = 4;
                        break;
                    case "DEBUG":
                        i = 3;
                        break;
                    case "INFO":
                        i = 2;
                        break;
                    case "WARING":
                        i = 1;
                        break;
                    case "ERROR":
                        i = 0;
                        break;
                }
                if (i == 0) {
                    Log.e(TAG, message);
                } else if (i == 1) {
                    Log.w(TAG, message);
                } else if (i == 2) {
                    Log.i(TAG, message);
                } else if (i == 3) {
                    Log.d(TAG, message);
                } else if (i == 4) {
                    Log.v(TAG, message);
                }
            }
        } catch (Exception e) {
            // Any exception from formatting or dispatch is logged as four error lines that show
            // the format and the exception message, and is never rethrown.
            Log.e(TAG, "====================↓ X2 Log fucking error ↓====================");
            Log.e(TAG, "Error format: " + format);
            Log.e(TAG, "Error message: " + e.getMessage());
            Log.e(TAG, "====================↑ X2 Log fucking error ↑====================");
        }
    }

    /**
     * Captures the current thread's frames, one per line, and logs them at WARNING under A200LOG.
     * Unlike print, it ignores the debug.txt check.
     */
    public static void printStackTrace() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StringBuilder builder = new StringBuilder();
        if (!ArrayUtil.isNullOrEmpty(stackTrace)) {
            for (StackTraceElement stackTraceElement : stackTrace) {
                builder.append(stackTraceElement.toString());
                builder.append("\n");
            }
        }
        printLongString(LogLevel.WARNING, TAG, androidx.activity.b_2.t("Current stack trace:\n").append(builder.toString()).toString());
    }

    /**
     * Buffers one character at a time and logs each time 2048 have gathered, then logs the rest.
     * For example, 5000 characters go out as pieces of 2048, 2048 and 904.
     */
    public static void printLongString(LogLevel logLevel, String tag, String message) {
        // A null or empty message logs nothing.
        if (message == null || message.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < message.length()) {
            sb.append(message.charAt(i));
            if (sb.length() >= 2048) {
                printLevel(logLevel, tag, sb.toString());
                sb.setLength(0);
            }
            i++;
        }
        // When the length is an exact multiple of 2048, the buffer is empty here and no extra
        // empty line is logged.
        if (sb.length() > 0) {
            printLevel(logLevel, tag, sb.toString());
        }
    }

    /**
     * The double-letter variants pass always=true, so they log whether or not debug.txt exists.
     */
    public static final void dd(String format, Object... argv) {
        print("DEBUG", true, format, argv);
    }

    public static final void ee(String format, Object... argv) {
        print("ERROR", true, format, argv);
    }

    public static final void ii(String format, Object... argv) {
        print("INFO", true, format, argv);
    }

    public static final void vv(String format, Object... argv) {
        print("VERBOSE", true, format, argv);
    }

    /**
     * Passes "WARING", the exact label that print matches for Log.w; the two spellings must stay
     * in step or warnings are silently dropped.
     */
    public static final void ww(String format, Object... argv) {
        print("WARING", true, format, argv);
    }

    /**
     * The single-letter variants pass always=false, so print logs them only when showLog returns
     * true.
     */
    public static final void d(String format, Object... argv) {
        print("DEBUG", false, format, argv);
    }

    public static final void e(String format, Object... argv) {
        print("ERROR", false, format, argv);
    }

    public static final void i(String format, Object... argv) {
        print("INFO", false, format, argv);
    }

    public static final void v(String format, Object... argv) {
        print("VERBOSE", false, format, argv);
    }

    public static final void w(String format, Object... argv) {
        print("WARING", false, format, argv);
    }

    /**
     * The names the callers use, handed on to the letter variants above: the plain names log only
     * when debug.txt exists, the Always names always log.
     */
    public static void debug(String format, Object... argv) { d(format, argv); }

    public static void info(String format, Object... argv) { i(format, argv); }

    public static void verbose(String format, Object... argv) { v(format, argv); }

    public static void error(String format, Object... argv) { e(format, argv); }

    public static void debugFormat(String format, Object... argv) { d(format, argv); }

    public static void infoFormat(String format, Object... argv) { i(format, argv); }

    public static void errorFormat(String format, Object... argv) { e(format, argv); }

    /**
     * errorFormat and errorDetail behave exactly like error, since every variant already runs its
     * arguments through String.format.
     */
    public static void errorDetail(String format, Object... argv) { e(format, argv); }

    public static void debugAlways(String format, Object... argv) { dd(format, argv); }

    public static void infoAlways(String format, Object... argv) { ii(format, argv); }

    public static void verboseAlways(String format, Object... argv) { vv(format, argv); }

    public static void warningAlways(String format, Object... argv) { ww(format, argv); }

    public static void errorAlways(String format, Object... argv) { ee(format, argv); }
}
