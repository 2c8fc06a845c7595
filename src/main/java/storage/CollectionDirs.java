package storage;

import android.content.Context;

import java.io.File;

import app.storage.DiagnosisDirs;

/**
 * The EV data-collection folder.
 */
public final class CollectionDirs {

    /**
     * {@code <filesDir>/DRARONEX/Collection}; not created here.
     */
    public static String getCollectionDir(Context context) {
        return DiagnosisDirs.getDraronexDir(context) + File.separator + "Collection";
    }
}
