/*
 * Observes a single download and forwards its start, progress and completion notifications to the
 * client that requested it. It shares the dispatcher's pending map, so completion frees the URL
 * for a later request.
 */
package app.service;

import android.util.Log;

import app.dummy.DummyClientRegistry;

import com.draronex.diagnostic.download.DownloadObserver;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.framework.StringChecks;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

import java.util.concurrent.ConcurrentHashMap;

public final class DownloadNotifier implements DownloadObserver {
    /**
     * The dispatcher's map of pending downloads, keyed by each parameter's first URL; this class
     * only removes from it.
     */
    public ConcurrentHashMap<String, FutureTaskHolder> tasks;
    public DummyClientRegistry owner;

    public DownloadNotifier(ConcurrentHashMap<String, FutureTaskHolder> concurrentHashMap, DummyClientRegistry dummyClientRegistry) {
        owner = dummyClientRegistry;
        tasks = concurrentHashMap;
    }

    @Override // com.draronex.diagnostic.download.DownloadObserver
    public final void onDownloadCompleted(DownloadTask downloadTask, DownloadNotification downloadNotification) {
        // The entry is removed before the client is notified, so by the time it hears of
        // completion the same URL can be queued again.
        tasks.remove(downloadTask.parameter.getUrls()[0]);
        Log.i("b", "onDownloadCompleted:" + StringChecks.getFileNameFromUrlSimple(downloadTask.parameter.getUrls()[0]));
        // Every callback sends the notification unchanged to the requesting registry's client,
        // tagged "DownloadServiceClient".
        owner.client.serviceNotify(downloadNotification, "DownloadServiceClient");
    }

    @Override // com.draronex.diagnostic.download.DownloadObserver
    public final void onDownloadStart(DownloadTask downloadTask, DownloadNotification downloadNotification) {
        owner.client.serviceNotify(downloadNotification, "DownloadServiceClient");
    }

    @Override // com.draronex.diagnostic.download.DownloadObserver
    public final void onDownloadProgressChanged(DownloadTask downloadTask, DownloadNotification downloadNotification) {
        owner.client.serviceNotify(downloadNotification, "DownloadServiceClient");
    }
}
