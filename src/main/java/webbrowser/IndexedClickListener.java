/*
 * Forwards every click to WebBrowserDialog.onClick; the switch has only a default branch, so the
 * stored index never changes which handler runs.
 */
package webbrowser;

import android.view.View;

public final class IndexedClickListener implements View.OnClickListener {
    public final int index;
    public final WebBrowserDialog target;

    public IndexedClickListener(WebBrowserDialog webBrowserDialog, int i) {
        this.index = i;
        this.target = webBrowserDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            default:
                this.target.onClick(view);
                return;
        }
    }
}
