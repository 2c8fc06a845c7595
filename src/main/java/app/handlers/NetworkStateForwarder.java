/*
 * Forwards network state changes from INetworkStateListener to MainActivity.onNetworkStateChanged
 * with the same connected flag; the switch has only a default branch, so kind never changes which
 * call is made.
 */
package app.handlers;

import com.peldatix.MainActivity;
import com.draronex.diagnostic.fwcom.net.INetworkStateListener;

public final class NetworkStateForwarder implements INetworkStateListener {
    public final int kind;
    public final MainActivity activity;

    public NetworkStateForwarder(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onNetworkStateChanged(boolean connected) {
        switch (this.kind) {
            default:
                this.activity.onNetworkStateChanged(connected);
                return;
        }
    }
}
