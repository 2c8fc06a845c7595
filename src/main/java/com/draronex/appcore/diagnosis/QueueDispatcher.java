/*
 * Polling loop for a worker thread: each pass asks the ProfileManager from queue.getSettings() for
 * getDiagnosticData(0), hands any non-null result to the listener while running, then sleeps
 * pollIntervalMs (30 by default). run returns at once if already running or without a queue, and
 * loops until another thread sets stopRequested; an exception in a pass is printed and the loop
 * continues.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.framework.BlockingItemQueue;
import com.draronex.settings.ProfileManager;

import java.util.function.Consumer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class QueueDispatcher<TQueueItem> implements Runnable {

    public BlockingItemQueue<TQueueItem> queue;
    public int pollIntervalMs;
    public Consumer<TQueueItem> listener;
    public AtomicBoolean running = new AtomicBoolean(false);
    public AtomicBoolean stopRequested = new AtomicBoolean(false);

    public QueueDispatcher(Consumer listener) {
        this.queue = new BlockingItemQueue<>();
        this.pollIntervalMs = 30;
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (running.get() || queue == null) {
            return;
        }
        running.set(true);
        stopRequested.set(false);

        ProfileManager settings = queue.getSettings();
        while (!stopRequested.get()) {
            try {
                Object item = settings.getDiagnosticData(0);
                if (item != null && listener != null && running.get()) {
                    listener.accept((TQueueItem) item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (pollIntervalMs > 0) {
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }

        // On leaving the loop the queue is emptied and running is cleared, so run can be started
        // again.
        queue.clear();
        running.set(false);
    }
}
