package crashconfig;

import android.app.Activity;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

/**
 * Crash handler config the application builds at start; the static forms read or set one field of
 * the given config.
 */
public class AppConfig extends CrashConfig {

    public static int getBackgroundMode(AppConfig config) {
        return config.getBackgroundMode();
    }

    public static void setBackgroundMode(AppConfig config, int backgroundMode) {
        config.setBackgroundMode(backgroundMode);
    }

    public static boolean isEnabled(AppConfig config) {
        return config.isEnabled();
    }

    public static void setEnabled(AppConfig config, boolean enabled) {
        config.setEnabled(enabled);
    }

    public static boolean isShowErrorDetails(AppConfig config) {
        return config.isShowErrorDetails();
    }

    public static void setShowErrorDetails(AppConfig config, boolean showErrorDetails) {
        config.setShowErrorDetails(showErrorDetails);
    }

    public static boolean isShowRestartButton(AppConfig config) {
        return config.isShowRestartButton();
    }

    public static void setShowRestartButton(AppConfig config, boolean showRestartButton) {
        config.setShowRestartButton(showRestartButton);
    }

    public static boolean isLogErrorOnRestart(AppConfig config) {
        return config.isLogErrorOnRestart();
    }

    public static void setLogErrorOnRestart(AppConfig config, boolean logErrorOnRestart) {
        config.setLogErrorOnRestart(logErrorOnRestart);
    }

    public static boolean isTrackActivities(AppConfig config) {
        return config.isTrackActivities();
    }

    public static void setTrackActivities(AppConfig config, boolean trackActivities) {
        config.setTrackActivities(trackActivities);
    }

    public static int getMinTimeBetweenCrashesMs(AppConfig config) {
        return config.getMinTimeBetweenCrashesMs();
    }

    public static void setMinTimeBetweenCrashesMs(AppConfig config, int minTimeBetweenCrashesMs) {
        config.setMinTimeBetweenCrashesMs(minTimeBetweenCrashesMs);
    }

    public static Integer getErrorDrawable(AppConfig config) {
        return config.getErrorDrawable();
    }

    public static void setErrorDrawable(AppConfig config, Integer errorDrawable) {
        config.setErrorDrawable(errorDrawable);
    }

    public static Class<? extends Activity> getErrorActivityClass(AppConfig config) {
        return config.getErrorActivityClass();
    }

    public static void setErrorActivityClass(AppConfig config, Class<? extends Activity> errorActivityClass) {
        config.setErrorActivityClass(errorActivityClass);
    }

    public static Class<? extends Activity> getRestartActivityClass(AppConfig config) {
        return config.getRestartActivityClass();
    }

    public static void setRestartActivityClass(AppConfig config, Class<? extends Activity> restartActivityClass) {
        config.setRestartActivityClass(restartActivityClass);
    }

    public static CustomActivityOnCrash.EventListener getEventListener(AppConfig config) {
        return config.getEventListener();
    }

    public static void setEventListener(AppConfig config, CustomActivityOnCrash.EventListener eventListener) {
        config.setEventListener(eventListener);
    }
}
