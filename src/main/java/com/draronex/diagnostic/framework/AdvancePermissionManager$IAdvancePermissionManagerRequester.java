package com.draronex.diagnostic.framework;

import android.app.Activity;

/**
 * Performs the actual permission request for the given activity and code.
 */
public interface AdvancePermissionManager$IAdvancePermissionManagerRequester {
    void doRequestPermissions(Activity activity, String[] permissions, int requestCode);
}
