package com.draronex.diagnostic.framework;

/**
 * Receives the permission request outcome, with the request code passed back.
 */
public interface AdvancePermissionManager$IAdvancePermissionManagerListener {
    void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults);
}
