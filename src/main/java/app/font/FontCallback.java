/*
 * Abstract font-loading callback whose subclasses supply the typeface sink, timeout and weight;
 * both notify methods build a new main-looper Handler and post a task wrapping this callback, so
 * results arrive on the main thread.
 */
package app.font;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import fonts.FontLoadTask;
import fonts.FontFailTask;

public abstract class FontCallback {
    public abstract void applyTypeface(Typeface tf);

    public abstract long getTimeout();

    public abstract int getWeight();

    public static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public void notifyFailed() {
        mainHandler().post(new FontLoadTask(this));
    }

    public void notifySuccess(Typeface tf) {
        mainHandler().post(new FontFailTask(this, tf));
    }
}
