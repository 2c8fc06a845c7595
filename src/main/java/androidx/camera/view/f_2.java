package androidx.camera.view;

import androidx.camera.core.q_2;

/**
 * Preview shown in a TextureView: h is the request being served, g its pending release, l the
 * listener told once the surface is no longer used.
 */
public class f_2 extends c_2 {
    public q_2 h;
    public Object g;
    public c_2.a_2 l;
}
