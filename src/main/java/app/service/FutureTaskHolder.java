/*
 * Pairs a submitted download's Future with its task so a cancel can interrupt the run and flag the
 * task.
 */
package app.service;

import com.draronex.diagnostic.download.DownloadTask;

import java.util.concurrent.Future;

public final class FutureTaskHolder {
    public final Future<?> future;
    public final DownloadTask task;

    public FutureTaskHolder(Future<?> future, DownloadTask task) {
        this.future = future;
        this.task = task;
    }
}
