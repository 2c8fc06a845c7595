package t;

import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.download.HttpDownloadTask;
import com.draronex.diagnostic.download.IdleDownloadTask;

/**
 * Null check and compare helpers, and the pooled download task for a URL.
 */
public final class c_2 {

    private c_2() {
    }

    /**
     * Throws a NullPointerException naming the parameter when value is null.
     */
    public static void h(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static int j(int a, int b) {
        return Integer.compare(a, b);
    }

    /**
     * An http(s) URL gets an HttpDownloadTask from its pool, any other URL an IdleDownloadTask.
     * The caller sets listener, parameter, canceled and url.
     */
    public static DownloadTask l(String url) {
        String lower = url == null ? "" : url.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return HttpDownloadTask.POOL.get();
        }
        return IdleDownloadTask.POOL.get();
    }
}
