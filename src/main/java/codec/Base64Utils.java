package codec;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 text without line breaks.
 */
public final class Base64Utils {

    /**
     * Throws IOException when the text is not Base64.
     */
    public static byte[] decodeBase64(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static String encodeBase64String(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
