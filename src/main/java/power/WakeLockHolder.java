package power;

import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The one wake lock the serial reader takes while reading; held tells whether it is taken.
 */
public final class WakeLockHolder {

    private static final WakeLockHolder INSTANCE = new WakeLockHolder();

    public final AtomicBoolean held = new AtomicBoolean(false);
    public PowerManager.WakeLock wakeLock;

    private WakeLockHolder() {
    }

    public static WakeLockHolder getInstance() {
        return INSTANCE;
    }
}
