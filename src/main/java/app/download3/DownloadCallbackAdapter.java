/*
 * Base listener for HttpDownloader.downloadFile, which calls onDownloadProgress,
 * onDownloadCompleted and onDownloadError. Start, ready and cancel events do nothing here, while
 * the progress, completed, error and cancel-check methods throw a NullPointerException, so a
 * subclass must override each of those that gets called.
 */
package app.download3;

import com.draronex.diagnostic.fwcom.net.IDownloadCallback;

public class DownloadCallbackAdapter implements IDownloadCallback {
    public int lastPercent = 0;

    @Override
    public void onDownloadStart(long fileSize, long startTime) {

    }

    @Override
    public void onDownloadReady(String filePath) {

    }

    @Override
    public void onDownloadProgress(int progress, double downloadRate, long downloadedSize) {
        // 需由子類覆寫
        throw null;
    }

    @Override
    public void onDownloadCompleted(String aFile) {
        // 需由子類覆寫
        throw null;
    }

    @Override
    public void onDownloadError(Exception e) {
        // 需由子類覆寫
        throw null;
    }

    @Override
    public void onDownloadCanceled(int reason) {

    }

    @Override
    public boolean isDownloadCanceled() {
        // 需由子類覆寫
        throw null;
    }
}
