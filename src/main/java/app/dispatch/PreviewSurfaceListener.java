package app.dispatch;

import androidx.camera.view.c_2;

/**
 * Listener of a preview implementation, told by a() that its surface is no longer in use.
 */
public interface PreviewSurfaceListener extends c_2.a_2
{
    void a();
}
