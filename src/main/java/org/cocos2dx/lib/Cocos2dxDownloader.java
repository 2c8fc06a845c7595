package org.cocos2dx.lib;

import android.content.Context;

/**
 * Downloader of the native engine; it needs the app context before any download.
 */
public class Cocos2dxDownloader {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
