package com.draronex.diagnostic.fwcom.media;

import android.content.Intent;

/**
 * Starts an activity whose result comes back to the implementer (the plugin), for pickers and the
 * camera.
 */
public interface IStartActivityForResultProxy {
    void startActivityForResult(Intent intent, int requestCode);
}
