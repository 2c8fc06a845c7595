package crashhandler;

import android.util.Log;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import crashconfig.AppConfig;

/**
 * The crash handler config of the app; it starts with the crash handler's defaults.
 */
public final class ConfigHolder {
    public static AppConfig config = new AppConfig();

    private ConfigHolder() {
    }

    /**
     * Crash events of the error screen; they are only logged.
     */
    public interface Listener extends CustomActivityOnCrash.EventListener {

        @Override
        default void onLaunchErrorActivity() {
            Log.i("CustomActivityOnCrash", "onLaunchErrorActivity()");
        }

        @Override
        default void onRestartAppFromErrorActivity() {
            Log.i("CustomActivityOnCrash", "onRestartAppFromErrorActivity()");
        }

        @Override
        default void onCloseAppFromErrorActivity() {
            Log.i("CustomActivityOnCrash", "onCloseAppFromErrorActivity()");
        }
    }
}
