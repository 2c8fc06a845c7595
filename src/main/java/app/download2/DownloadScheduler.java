/*
 * Runs a message-driven loop that takes download requests off a queue and turns each one into a
 * task, run on a Netty executor group of three threads that is created when first needed. Each
 * handled message polls the queue once and then posts message 1987 to itself, so polling goes on
 * while the machine is running. Tasks are tracked by their first URL, which blocks a duplicate
 * request while the earlier one is active. As the observer of every task, it forwards callbacks to
 * the listener and drops tasks once they finish.
 */
package app.download2;

import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.download.DownloadObserver;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.framework.BlockingItemQueue;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.ScheduleMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.util.concurrent.ConcurrentHashMap;

public final class DownloadScheduler extends ScheduleMachine implements DownloadObserver {

    /**
     * Keyed by the first URL of each request; an entry is removed only in onDownloadCompleted,
     * once every URL of the task is accounted for.
     */
    public ConcurrentHashMap<String, DownloadTask> runningTasks;

    public DefaultEventExecutorGroup executor;

    public DownloadListener listener;

    public BlockingItemQueue<DownloadParameter> queue;

    public DownloadScheduler(DownloadListener listener) {
        super("DownloadTSchr$1");
        queue = new BlockingItemQueue<>();
        this.listener = listener;
        runningTasks = new ConcurrentHashMap<>();
    }

    @Override
    public final void onDownloadStart(DownloadTask task, DownloadNotification notification) {
        if(listener != null) {
            listener.onDownloadStart(task, notification);
        }
    }

    @Override
    public final void onDownloadProgressChanged(DownloadTask task, DownloadNotification notification) {
        if(listener != null) {
            listener.onDownloadProgressChanged(task, notification);
        }
    }

    @Override
    public final void onDownloadCompleted(DownloadTask task, DownloadNotification notification) {
        // Finished means the canceled, completed and failed counts together cover the URL list;
        // e.g. 3 URLs with 2 completed and 1 failed gives 3 <= 3, so the task is removed and
        // onDownloadTaskCompleted follows onDownloadCompleted.
        boolean completed = task.parameter.getUrls().length <= task.canceledCount + task.completedCount + task.failedCount;
        if(completed) {
            runningTasks.remove(task.url);
        }
        if(listener != null) {
            listener.onDownloadCompleted(task, notification);
            if(completed) {
                listener.onDownloadTaskCompleted(task);
            }
        }
    }

    @Override
    public final void handleMessage(Message message) {

        DownloadParameter parameter = queue.poll(0);
        if (parameter == null) {
            // With nothing queued, the thread sleeps 100 ms before re-posting, which throttles the
            // polling loop.
            CommonUtils.sleep(100L);
        }
        else {
            Log.i("DownloadTaskScheduler","there is a download request,first url:" + parameter.getUrls()[0]);
            String url = parameter.getUrls()[0];
            // Returning here still posts the next poll so the remaining queued requests are handled.
            if(runningTasks.containsKey(url)) {
                Log.w("DownloadTaskScheduler", "repeat download task for：" + url + ",canceled.");
                try {
                    if (isRunning()) {
                        getScheduleHandler().sendEmptyMessage(1987);
                    }
                } catch (Exception e) {}
                return;
            }

            // The task is registered under its URL before submission, so a later request for the
            // same first URL is rejected by the check above.
            DownloadTask task = t.c_2.l(url);
            // Routing the task's callbacks here lets the scheduler clear runningTasks before the
            // listener is told.
            task.listener = this;
            task.parameter = parameter;
            task.setCanceled(false);
            task.url = url;
            runningTasks.put(url, task);
            if(executor == null) {
                executor = new DefaultEventExecutorGroup(3);
            }
            executor.submit(task);
        }
        // schedule the next poll of the queue
        try {
            if (isRunning()) {
                getScheduleHandler().sendEmptyMessage(1987);
            }
        } catch (Exception e) {}
    }
}
