package crashconfig;

import android.app.Activity;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

/**
 * Crash handler config as the error screen reads it: the activity a restart opens and the listener
 * told when the app is closed.
 */
public class CrashConfig extends CaocConfig {

    public Class<? extends Activity> getRestartTarget() {
        return getRestartActivityClass();
    }

    public CustomActivityOnCrash.EventListener getFinishListener() {
        return getEventListener();
    }
}
