/*
 * Gets the system "camera" service from the app context when constructed and keeps a torch flag;
 * release() drops that manager and clears the shared static instance.
 */
package app.media;

import android.hardware.camera2.CameraManager;

import com.draronex.diagnostic.framework.AppContext;

public final class CameraHelper {

    public static CameraHelper instance;
    public boolean torchOn;
    public CameraManager cameraManager = (CameraManager) AppContext.getContext().getSystemService("camera");

    public final void release() {
        if (cameraManager != null) {
            cameraManager = null;
        }
        if (instance != null) {
            instance = null;
        }
    }
}
