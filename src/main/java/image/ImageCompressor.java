/*
 * Re-encodes an image file to a path built from cacheDir and the original's name. ImageDecoder
 * supplies a downscaled, upright Bitmap, which is written with the current compressFormat and
 * quality.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageCompressor {

    public String cacheDir;

    public int quality = 80;

    public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    public ImageCompressor(Context context) {
        cacheDir = androidx.activity.b_2.q(new StringBuilder(context.getCacheDir().getPath()), File.separator, "images");
    }

    public File compressImage(File original) throws IOException {
        String path = original.getName();
        FileOutputStream fos = null;
        try {
            String outputFilePath = androidx.activity.b_2.q(new StringBuilder(cacheDir), File.separator, path);
            File dir = new File(outputFilePath).getParentFile();
            // If the folder cannot be made, the FileOutputStream below fails with
            // FileNotFoundException.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            fos = new FileOutputStream(outputFilePath);
            ImageDecoder.decodeOriented(original)
                    .compress(compressFormat, quality, fos);
            fos.flush();
            fos.close();
            // Nulling fos marks the stream as closed, so the finally block closes it only when an
            // exception skipped these lines.
            fos = null;
            return new File(outputFilePath);
        } finally {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
    }
}
