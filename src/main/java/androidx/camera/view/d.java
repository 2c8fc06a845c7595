package androidx.camera.view;

import android.util.Size;
import android.view.SurfaceView;

import androidx.camera.core.q_2;

/**
 * Preview shown in a SurfaceView (e); f matches surface requests with the view's surface.
 */
public class d extends c_2 {
    public SurfaceView e;
    public final b_2 f = new b_2(this);

    public static final class b_2 {
        public final d this$0;
        /** Size the request wants. */
        public Size a;
        /** Pending request. */
        public q_2 b;
        /** Size of the surface the view has now. */
        public Size c;
        /** Whether the pending request got the surface. */
        public boolean d;

        public b_2(d owner) {
            this.this$0 = owner;
        }

        /**
         * Drops a pending request that was never given the surface.
         */
        public final void a() {
            if (this.b != null && !this.d) {
                this.b = null;
                this.a = null;
            }
        }

        /**
         * Gives the pending request the surface when the view's surface has the wanted size.
         */
        public final boolean b() {
            if (!this.d && this.b != null && this.c != null && this.c.equals(this.a)) {
                this.d = true;
                return true;
            }
            return false;
        }
    }
}
