/*
 * Forwards screen on and off broadcasts to an optional listener as an integer state, 0 for screen
 * on and 1 for screen off. Other actions, and any broadcast while no listener is set, are ignored.
 */
package com.draronex.appcore.device.attribute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import screen.ScreenStateListener;

/***屏幕广播***/
public class ScreenReceiver extends BroadcastReceiver {
    public ScreenStateListener listener;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (listener != null) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                listener.onScreenState(0);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                listener.onScreenState(1);
            }
        }
    }
}
