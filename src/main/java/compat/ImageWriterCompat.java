package compat;

import android.media.ImageWriter;
import android.os.Build;
import android.view.Surface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import text.StringBuilderUtil;

public final class ImageWriterCompat {
    /**
     * API 29 and up use the public factory, 26 to 28 use a reflected method, and anything below 26
     * throws.
     */
    public static ImageWriter newInstance(Surface surface, int maxImages, int format) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 29) {
            return ImageWriterApi29.newInstance(surface, maxImages, format);
        }
        if (sdkInt < 26) {
            throw new RuntimeException(StringBuilderUtil.concat("Unable to call newInstance(Surface, int, int) on API ", sdkInt, ". Version 26 or higher required."));
        }
        Method method = ImageWriterApi26.newInstanceMethod;
        ReflectiveOperationException error = null;
        if (sdkInt >= 26) {
            try {
                // A null result throws NullPointerException instead of being returned. Access and
                // invocation errors are rethrown below with the cause attached.
                Object writer = ImageWriterApi26.newInstanceMethod.invoke(null, surface, maxImages, format);
                Objects.requireNonNull(writer);
                return (ImageWriter) writer;
            } catch (IllegalAccessException | InvocationTargetException e) {
                error = e;
            }
        }
        throw new RuntimeException("Unable to invoke newInstance(Surface, int, int) via reflection.", error);
    }
}
