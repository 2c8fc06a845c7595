/*
 * Decodes an image file to a Bitmap in two passes. The first pass reads only the size, to pick a
 * power-of-two sample factor that brings the image near 612x816. The second decodes at that
 * factor, and the result is then rotated upright from its EXIF orientation tag.
 */
package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public final class ImageDecoder {

    private static final int MAX_WIDTH = 612;

    private static final int MAX_HEIGHT = 816;

    public static Bitmap decodeOriented(File original) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original.getAbsolutePath(), options);
        int sampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > MAX_HEIGHT || width > MAX_WIDTH) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Doubles the factor while both halves still reach the limits. For example, a
            // 3000x4000 image has halves 1500 and 2000, which give 2; then 750 and 1000 give 4;
            // then 500 misses 816, so the factor stays 4 and the decode is about 750x1000.
            while ((halfHeight / sampleSize) >= MAX_HEIGHT
                    && (halfWidth / sampleSize) >= MAX_WIDTH) {
                sampleSize *= 2;
            }
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        Bitmap resized = BitmapFactory.decodeFile(original.getAbsolutePath(),
                options);
        // This also covers a file the bounds pass could not read: its sizes come back as -1, which
        // leaves the factor at 1 before the decode fails here.
        if (resized == null) {
            throw new IOException("Unable to decode image: " + original.getAbsolutePath());
        }
        ExifInterface exif = new ExifInterface(original.getAbsolutePath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Matrix matrix = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }
        Bitmap rotatedBitmap = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(), resized.getHeight(), matrix, true);
        return rotatedBitmap;
    }
}
