package crash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import crashconfig.CrashConfig;

/**
 * What the error screen asks of the crash handler: the crash data its intent carries, restart and
 * close.
 */
public final class CrashHandler {
    /**
     * The crashed application, when this process has one.
     */
    public static Application application;

    private CrashHandler() {
    }

    public static String readStackTrace(Intent intent) {
        return CustomActivityOnCrash.getStackTraceFromIntent(intent);
    }

    public static String getErrorDetails(Context context, Intent intent) {
        return CustomActivityOnCrash.getAllErrorDetailsFromIntent(context, intent);
    }

    /**
     * Null when the intent carries no config of the app's kind.
     */
    public static CrashConfig getConfigFromIntent(Intent intent) {
        CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(intent);
        return config instanceof CrashConfig ? (CrashConfig) config : null;
    }

    public static void restartApplication(Activity activity, CrashConfig config) {
        CustomActivityOnCrash.restartApplication(activity, config);
    }

    /**
     * Ends this process.
     */
    public static void closeApplication() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
