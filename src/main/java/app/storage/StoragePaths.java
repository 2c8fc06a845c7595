package app.storage;

import com.draronex.diagnostic.download.DownloadTask;

/**
 * The pooled download task for a URL.
 */
public final class StoragePaths {

    public static DownloadTask getDownloadTask(String url) {
        return t.c_2.l(url);
    }
}
