/*
 * Holds or drops a Wi-Fi lock as the screen turns on and off. onStart registers a ScreenReceiver
 * for those broadcasts with this object as its listener. onScreenState acquires or releases the
 * lock depending on keepWifiOn, and onStop unregisters the receiver and releases the lock. Each
 * state is also forwarded to the optional listener.
 */
package wifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.draronex.appcore.device.attribute.ScreenReceiver;
import com.draronex.diagnostic.framework.BaseMachine;

import app.context.DraroNexContext;

import screen.ScreenStateListener;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WifiLockController
        extends BaseMachine
        implements ScreenStateListener {

    public DraroNexContext host;

    public ScreenReceiver screenReceiver;

    public ScreenStateListener listener;

    public WifiManager wifiManager;

    public WifiManager.WifiLock wifiLock;

    public AtomicBoolean keepWifiOn;

    public WifiLockController(DraroNexContext host, ScreenStateListener listener) {
        this.host = host;
        this.listener = listener;
        wifiManager = ((WifiManager) this.host.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // Starts false, so until something sets it, screen-on acquires nothing and screen-off
        // releases any held lock.
        keepWifiOn = new AtomicBoolean(false);
    }

    @Override
    public final void onStart() {
        screenReceiver = new ScreenReceiver();
        screenReceiver.listener = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        host.context.registerReceiver(screenReceiver, filter);
    }

    @Override
    public final void onStop() {
        // onStop must follow onStart, because unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        host.context.unregisterReceiver(screenReceiver);
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
            this.wifiLock = null;
        }
    }

    @Override
    public final void onScreenState(int state) {
        if (this.wifiLock == null) {
            // The lock is created lazily on the first callback, and again after a release has
            // nulled it.
            this.wifiLock = wifiManager.createWifiLock("DRARONEX_LOCK");
        }
        // 开屏状态
        if (state == 1) {
            // 保存Wifi状态
            if (this.wifiLock != null && keepWifiOn.get()) {
                // Without reference counting, repeated acquires on screen-on keep a single hold,
                // and one release removes it.
                this.wifiLock.setReferenceCounted(false);
                this.wifiLock.acquire();
            }
        }
        // 锁屏状态
        else if (state == 0) {
            // 锁屏时不保持Wifi
            if (!keepWifiOn.get()) {
                // With keepWifiOn set, screen-off leaves the lock held, so it is dropped only here
                // or in onStop.
                if (this.wifiLock != null && this.wifiLock.isHeld()) {
                    this.wifiLock.release();
                    this.wifiLock = null;
                }
            }
        }
        // Forwarding happens after the lock update and for every state value, including values
        // other than 0 and 1.
        if (listener != null) {
            listener.onScreenState(state);
        }
    }
}
