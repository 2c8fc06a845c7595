/*
 * Download observer with one extra callback, for when a task has accounted for all its URLs.
 */
package app.download2;

import com.draronex.diagnostic.download.DownloadObserver;
import com.draronex.diagnostic.download.DownloadTask;

public interface DownloadListener extends DownloadObserver {

    void onDownloadTaskCompleted(DownloadTask task);
}
