package com.draronex.diagnostic.framework;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no context of its own. init is called once
 * from Application.onCreate; getContext returns null before that.
 */
public final class AppContext {

    private static Context context;

    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
