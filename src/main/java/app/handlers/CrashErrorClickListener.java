/*
 * Adapts a CrashErrorActivity to View.OnClickListener: every click is passed to the activity's
 * onClick, and because the switch has only a default branch, kind never changes the outcome.
 */
package app.handlers;

import android.view.View;

import com.peldatix.CrashErrorActivity;

public final class CrashErrorClickListener implements View.OnClickListener {
    public final int kind;
    public final CrashErrorActivity activity;

    public CrashErrorClickListener(CrashErrorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default:
                this.activity.onClick(view);
                return;
        }
    }
}
