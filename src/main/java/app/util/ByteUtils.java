/*
 * Gathers thin wrappers over android.system.Os file-descriptor calls and MediaMetadataRetriever's
 * data-source setter, plus small byte and array helpers.
 */
package app.util;

import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.system.ErrnoException;
import android.system.Os;

import java.io.Closeable;
import java.io.FileDescriptor;

public final class ByteUtils {
    public static final class OsFileDescriptor {
        public static void closeFd(FileDescriptor fd) throws ErrnoException {
            Os.close(fd);
        }

        public static FileDescriptor dupFd(FileDescriptor fd) throws ErrnoException {
            return Os.dup(fd);
        }

        /**
         * Returns the resulting file offset that lseek reports.
         */
        public static long seekFd(FileDescriptor fd, long offset, int whence) throws ErrnoException {
            return Os.lseek(fd, offset, whence);
        }
    }

    public static final class MediaRetrieverSource {
        public static void attachDataSource(MediaMetadataRetriever mmr, MediaDataSource source) {
            mmr.setDataSource(source);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, negative bytes included, so {0x0A, (byte) 0xFF}
     * gives "0aff"; a null array throws.
     */
    public static String toHexString(byte[] s) {
        var sb = new StringBuilder(s.length * 2);
        for (int i = 0; i < s.length; i++) sb.append(String.format("%02x", s[i]));
        return sb.toString();
    }

    /**
     * Null is ignored and checked exceptions such as IOException are swallowed, but runtime
     * exceptions still reach the caller.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {}
        }
    }

    /**
     * An int[] is widened into a new long[], while a long[] comes back as the same instance; any
     * other type, null included, yields null.
     */
    public static long[] toLongArray(Object obj) {
        if (obj instanceof int[]) {
            var ints = (int[])obj;
            var longs = new long[ints.length];
            for (int i = 0; i < ints.length; i++) {
                longs[i] = ints[i];
            }
            return longs;
        } else {
            if (obj instanceof long[]) {
                return (long[])obj;
            }
            return null;
        }
    }

    /**
     * A null prefix is false and an empty prefix is true, while a null data array throws.
     */
    public static boolean startsWith(byte[] data, byte[] prefix) {
        if (prefix == null) {
            return false;
        }
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
