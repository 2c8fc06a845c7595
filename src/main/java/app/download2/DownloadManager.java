/*
 * Accepts download requests for a scheduler that it creates and starts on construction. Each valid
 * parameter goes onto the scheduler's queue, and then a message is posted to wake the scheduler.
 */
package app.download2;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

public final class DownloadManager {

    public DownloadScheduler scheduler;

    public DownloadManager(DownloadListener listener) {
        scheduler = new DownloadScheduler(listener);
        scheduler.start();
    }

    public final boolean enqueue(DownloadParameter parameter) {
        // Invalid parameters are rejected with false before anything is queued; a blank service
        // name is replaced with a fixed default.
        if (!parameter.isValid()) return false;
        if (TextUtils.isEmpty(parameter.getServiceName())) parameter.setServiceName("STANDALONE_DOWNLOAD");
        scheduler.queue.getChannel().offer(parameter);
        // wake the scheduler so it picks up the new request
        try {
            if (scheduler.isRunning()) {
                scheduler.getScheduleHandler().sendEmptyMessage(1987);
            }
        } catch (Exception e) {}
        return true;
    }
}
