/*
 * Timer task that reads this app's received-byte counter on each run, works out how many bytes
 * arrived since the previous run, and passes the formatted amount to a listener whenever the text
 * changes; the shared NetworkStateManager holds the previous count and the last text sent.
 */
package com.draronex.settings;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.net.INetworkSpeedListener;

import app.archive.SizeFormatter;

import java.util.TimerTask;

public final class NetworkSpeedTask extends TimerTask
{
    public final NetworkStateManager state;
    public final boolean bytesUnit;
    public final INetworkSpeedListener speedListener;

    public NetworkSpeedTask(NetworkStateManager state, boolean bytesUnit, INetworkSpeedListener speedListener)
    {
        this.state = state;
        this.bytesUnit = bytesUnit;
        this.speedListener = speedListener;
    }

    @Override
    public final void run()
    {
        Context context = state.context;
        if (context == null) {
            return;
        }

        int uid = DeviceInfo.getUid(context);
        long rxBytes = TrafficStats.getUidRxBytes(uid);
        // The first run seeds the baseline with the current count, so its delta is 0 and it
        // reports "--".
        if (state.lastUpdateTime == 0) {
            state.lastUpdateTime = rxBytes;
        }

        // E.g. a stored 1500 and a new 4000 give 2500 bytes for this interval, and 4000 becomes
        // the next baseline.
        long total = rxBytes - state.lastUpdateTime;
        state.lastUpdateTime = rxBytes;

        String speed = "--";
        if (total > 0) {
            // The unit flag is passed inverted to the formatter.
            speed = SizeFormatter.parseBytesTransSpeed((double) total, !bytesUnit);
        }

        // The cached text is only updated when a listener exists, so "--" is not sent again while
        // nothing is received.
        if (!TextUtils.equals(speed, state.cachedName) && speedListener != null) {
            state.cachedName = speed;
            speedListener.onNetworkSpeedChanged(speed);
        }
    }
}
