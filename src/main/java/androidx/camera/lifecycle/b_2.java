package androidx.camera.lifecycle;

import android.content.Context;

import webbrowser.WebBrowserDialog;

/**
 * Callback of the web browser dialog; PDF links are opened in a browser from this context.
 */
public final class b_2 implements WebBrowserDialog.BrowserCallback {
    public final Context b;

    public b_2(Context context) {
        this.b = context;
    }
}
