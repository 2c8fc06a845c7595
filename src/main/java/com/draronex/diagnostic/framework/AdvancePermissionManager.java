package com.draronex.diagnostic.framework;

import android.app.Activity;

public final class AdvancePermissionManager {

    /**
     * Receives the permission request outcome, with the request code passed back.
     */
    public interface IAdvancePermissionManagerListener {
        void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Performs the actual permission request for the given activity and code.
     */
    public interface IAdvancePermissionManagerRequester {
        void doRequestPermissions(Activity activity, String[] permissions, int requestCode);
    }
}
