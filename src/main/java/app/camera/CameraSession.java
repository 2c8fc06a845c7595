package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.draronex.diagnostic.fwcom.media.IStartActivityForResultProxy;

/**
 * Open media session of the web layer (MediaManagerExecutor.openMediaSystem): the activity that
 * starts the camera and album pickers, the proxy their results return through (the plugin), and
 * the file of the photo being taken.
 */
public class CameraSession {
    public final Activity activity;
    public final Context context;
    public final IStartActivityForResultProxy resultProxy;
    /** file:// Uri of the photo the camera app writes; read back when the result arrives. */
    public Uri imageUri;

    public CameraSession(Activity activity, IStartActivityForResultProxy resultProxy) {
        this.activity = activity;
        this.context = activity;
        this.resultProxy = resultProxy;
    }

    /**
     * File path of the image an album pick returned, "" when the result holds none.
     */
    public String getPickedImagePath(Intent data) {
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            return "";
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                return path != null ? path : "";
            }
        }
        return "";
    }
}
