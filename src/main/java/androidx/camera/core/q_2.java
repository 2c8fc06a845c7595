package androidx.camera.core;

import android.util.Size;

/**
 * A request for a preview surface; b is the resolution the surface must have.
 */
public final class q_2 {
    public final Size b;

    public q_2(Size b) {
        this.b = b;
    }
}
