package util;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/**
 * The data-stream records folder, and the non-null parameter check.
 */
public final class StoragePaths {

    public static void checkNotNull(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static String getRecordsDir(Context context) {
        return paths.StoragePaths.getDataStreamRecordsDir(context);
    }
}
