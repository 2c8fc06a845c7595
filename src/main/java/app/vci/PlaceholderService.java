/*
 * ScheduleMachine whose handleMessage, onStart and onStop each end with throw null, raising a
 * NullPointerException; onStop first runs the base onStop.
 */
package app.vci;

import android.os.Message;

import com.draronex.diagnostic.framework.ScheduleMachine;

public final class PlaceholderService extends ScheduleMachine {
    @Override
    public final void handleMessage(Message bon) {
        throw null;
    }

    @Override
    public final void onStart() {
        throw null;
    }

    @Override
    public final void onStop() {
        super.onStop();
        throw null;
    }
}
