/*
 * Turns a content Uri into a file path by querying it, with column passed as the selection, and
 * reading "_data" from the first row. It returns null if the cursor, the column or the row is
 * missing.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class UriHelper {

    public static String getFilePathFromUri(Uri uri, String column, Context activity) {
        String filePath = null;
        Cursor cursor = activity.getContentResolver().query(uri, null, column, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex("_data");
            if (index != -1 && cursor.moveToFirst()) {
                filePath = cursor.getString(index);
            }
            cursor.close();
        }
        return filePath;
    }
}
