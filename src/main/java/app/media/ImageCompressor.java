/*
 * Re-encodes an image file so that its bytes fit a size limit, and writes the result to another
 * path. compressImage decodes the file and applies the EXIF orientation through a Matrix. It then
 * lowers the quality in steps of 10, starting at 100, until the encoding is at most maxBytes or
 * the quality reaches 60, and writes the last encoding. It returns true after a successful write,
 * and false on a decode failure or an IOException.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.TextFormat;

import diag.log.DiagLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageCompressor {
    public static boolean compressImage(String sourcePath, String targetPath, int maxBytes) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills options with the dimensions without allocating pixels. No
            // sample size is set, so the second decode loads the full-resolution bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourcePath, options);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
            if (bitmap == null) {
                DiagLog.errorAlways("%s failed to decode compressed image.", TAG);
                return false;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            ExifInterface exifInterface = new ExifInterface(sourcePath);
            // A missing tag defaults to 1 (normal). That value falls to the default branch and
            // skips the transform.
            int orientation = exifInterface.getAttributeInt("Orientation", 1);
            Matrix matrix = new Matrix();
            boolean transformed = true;

            switch (orientation) {
                case 2: // flip horizontal
                    matrix.postScale(-1, 1);
                    break;
                case 3: // rotate 180
                    matrix.postRotate(180);
                    break;
                case 4: // flip vertical
                    matrix.postScale(1, -1);
                    break;
                case 5: // transpose
                    matrix.postRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case 6: // rotate 90
                    matrix.postRotate(90);
                    break;
                case 7: // transverse
                    matrix.postRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case 8: // rotate 270
                    matrix.postRotate(270);
                    break;
                default:
                    transformed = false;
                    break;
            }

            // Only a known orientation value is applied to the bitmap
            if (transformed) {
                // createBitmap can return the source object itself, so the source is recycled only
                // when a different bitmap comes back.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                if (rotatedBitmap != bitmap) {
                    bitmap.recycle();
                }
                bitmap = rotatedBitmap;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Determine the compression format based on the file extension
            Bitmap.CompressFormat compressFormat = TextFormat.toLowerCase(sourcePath).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

            // Start with quality 100
            int quality = 100;

            // Compress the bitmap iteratively until it is within the target size
            bitmap.compress(compressFormat, quality, baos);
            // Example: if the encodings at 100 and 90 exceed maxBytes but 80 fits, the loop stops
            // at 80. At most five encodings run (100, 90, 80, 70, 60). PNG is lossless and ignores
            // quality, so a PNG's size stays the same on every pass.
            while (baos.toByteArray().length > maxBytes && quality > 60) {
                baos.reset();
                quality -= 10;
                bitmap.compress(compressFormat, quality, baos);
            }

            if (baos.toByteArray().length > maxBytes && quality > 60) {
                DiagLog.errorAlways("%s failed to compress image to %d bytes", TAG, maxBytes);
                CommonUtils.closeObject(baos);
                bitmap.recycle();
                return false;
            }

            try (FileOutputStream fos = new FileOutputStream(targetPath)) {
                fos.write(baos.toByteArray());
            }
            CommonUtils.closeObject(baos);
            DiagLog.verbose("%s compressed and saved successfully to: %s", TAG, targetPath);
            return true;

        } catch (IOException e) {
            DiagLog.errorAlways("%s error occurred while saving compressed image: %s", TAG, e.getMessage());
        }
        return false;
    }

    private static final String TAG = "ImageCompressor";
}
