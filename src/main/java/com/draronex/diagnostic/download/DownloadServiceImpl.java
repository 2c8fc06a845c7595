/*
 * Accepts download, cancel and cancel-all calls from bound clients and routes them to the
 * per-client parameter queue and scheduler held by the two factories. A download is parsed from
 * JSON and posted to the client's queue. Cancelling sends PAUSE notifications for queued entries,
 * pauses matching running tasks under the scheduler lock and drops the entry from the parameter
 * queue. Registering looks up the client's queue and scheduler; unregistering cancels everything,
 * stops and resets them, and removes both from the factories.
 */
package com.draronex.diagnostic.download;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.DefaultClientResourceFactory;
import com.draronex.diagnostic.framework.DiagnosticSettings;
import com.draronex.diagnostic.framework.InterfaceClientRecord;
import com.draronex.diagnostic.framework.ServiceClientResourceFactory;
import com.draronex.diagnostic.framework.ServiceImplBase;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import diag.log.DiagLog;

import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * <p>Title: DownloadServiceImpl</p>
 */
@Deprecated
public class DownloadServiceImpl extends ServiceImplBase {

    public static final String SERVICE_API_DOWNLOAD = "draronex.download.download";
    public static final String SERVICE_API_CANCEL = "draronex.download.cancel";
    public static final String SERVICE_API_CANCELALL = "draronex.download.cancelall";

    private static final String TAG = "DownloadServiceImpl";

    private DownloadQueueFactory paramQueueManager;
    private DownloadSchedulerFactory schedulerManager;

    public DownloadServiceImpl(DiagnosticSettings diagnosticSettings, DownloadQueueFactory paramQueueManager, DownloadSchedulerFactory schedulerManager, DefaultClientResourceFactory messageHandler, ServiceClientResourceFactory requestDispatcher) {
        super(diagnosticSettings, messageHandler, requestDispatcher);
        this.paramQueueManager = paramQueueManager;
        this.schedulerManager = schedulerManager;
    }

    @Override
    public boolean doInvoke(InterfaceClientRecord clientRecord, String methodName, String param1, String param2) {
        // Unknown method names return false; cancel and cancel-all report true whatever they
        // found.
        boolean success = false;
        switch (methodName) {
            case SERVICE_API_DOWNLOAD:
                success = download(clientRecord.clientId, param1);
                break;
            case SERVICE_API_CANCEL:
                cancel(clientRecord.clientId, param1);
                success = true;
                break;
            case SERVICE_API_CANCELALL:
                cancelAll(clientRecord.clientId);
                success = true;
                break;
        }
        return success;
    }

    @Override
    public void onRegistered(InterfaceClientRecord clientRecord) {
        super.onRegistered(clientRecord);
        clientRecord.service = this;
        // The results are discarded, so any creation the factories do on lookup happens at
        // registration time.
        paramQueueManager.getResource(clientRecord.clientId);
        schedulerManager.getResource(clientRecord.clientId);
    }

    @Override
    public void onUnregister(InterfaceClientRecord clientRecord) {
        // Failures while cancelling are swallowed, so the scheduler and queue are still stopped,
        // reset and removed.
        try {
            cancelAll(clientRecord.clientId);
        } catch (Exception ex) {
        }
        DownloadScheduler schedule = (DownloadScheduler) schedulerManager.getResource(clientRecord.clientId);
        schedule.stop();
        DownloadParameterQueue queue = (DownloadParameterQueue) paramQueueManager.getResource(clientRecord.clientId);
        queue.reset();
        schedulerManager.removeClient(clientRecord.clientId);
        paramQueueManager.removeClient(clientRecord.clientId);
    }

    /**
     * Returns true only when the JSON parses into a valid parameter and is posted. A missing
     * service name defaults to the download API name, and any exception yields false.
     */
    private boolean download(long clientId, String param) {
        try {
            DownloadParameter parameter = DownloadParameter.parseFromJson(param);
            if (parameter.isValid()) {

                if (TextUtils.isEmpty(parameter.getServiceName())) {
                    parameter.setServiceName(SERVICE_API_DOWNLOAD);
                }
                ((DownloadParameterQueue) paramQueueManager.getResource(clientId)).post(parameter);

                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    private void cancel(long clientId, String param) {
        String url = param;
        // The argument is the URL itself; a null or empty URL does nothing.
        if (StringUtil.isNullOrEmpty(url)) {
            return;
        }
        DownloadParameterQueue queue = null;
        DownloadParameter parameter = null;
        DownloadTask running = null;
        DownloadTask currentTask = null;
        DownloadScheduler schedule = (DownloadScheduler) schedulerManager.getResource(clientId);

        {
            // The matching entry in the scheduler's queue only gets a PAUSE notification here and
            // is not removed.
            parameter = schedule.queue.findByUrl(url);
            if (parameter != null) {
                android.util.Log.d("DownloadScheduler", String.format("cancel download task, url: %s,%s", parameter.getUrls()[0], parameter.getUserState()));

                schedule.queue.manager.notifier.dispatch(parameter.getDownloadNotification("PAUSE"));
            }
        }

        {
            // The scheduler lock is held while runningTasks is searched and changed.
            synchronized (schedule.lock) {
                Enumeration<DownloadTask> runnings = schedule.runningTasks.elements();
                while (runnings.hasMoreElements()) {
                    running = runnings.nextElement();
                    // A task can hold several URLs; the first task containing this URL is taken,
                    // and the outer loop stops too.
                    for (String url2 : running.parameter.getUrls()) {
                        if (url2.equals(url)) {
                            currentTask = running;
                            break;
                        }
                    }
                    if (currentTask != null) {
                        break;
                    }
                }
                if (currentTask != null) {
                    currentTask.pause(url);
                    // The entry is removed by the URL string rather than by the task object.
                    schedule.runningTasks.remove(url);
                }
            }
            DiagLog.debugAlways("%s cancel download task, url: %s", "DownloadScheduler", url);
        }
        queue = (DownloadParameterQueue) paramQueueManager.getResource(clientId);
        // The client's own parameter queue is searched separately, and its matching entry is
        // removed.
        parameter = queue.findByUrl(url);
        if (parameter != null) {
            queue.queue.remove(parameter);
        }
    }

    /**
     * Sends PAUSE for each head entry of the scheduler queue. Then, under the scheduler lock, it
     * pauses every running task with an empty URL and clears the running set.
     */
    private void cancelAll(long clientId) {

        DownloadScheduler schedule = (DownloadScheduler) schedulerManager.getResource(clientId);
        // The loop only peeks, so it ends only once dispatching a notification takes the head
        // entry off the queue.
        while (schedule.queue.queue.isEmpty() == false) {
            DownloadParameter parameter = schedule.queue.queue.peek();
            android.util.Log.d("DownloadScheduler", String.format("cancelAll download task, url: %s,%s", parameter.getUrls()[0], parameter.getUserState()));
            schedule.queue.manager.notifier.dispatch(parameter.getDownloadNotification("PAUSE"));
        }
        {
            synchronized (schedule.lock) {
                Enumeration<DownloadTask> runnings = schedule.runningTasks.elements();
                ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
                while (runnings.hasMoreElements()) {
                    tasks.add(runnings.nextElement());
                }
                for (DownloadTask task : tasks) {
                    Log.i("DownloadScheduler", "cancelAll==== " + task.url);
                    // An empty URL is passed here, whereas cancel passes the single URL to pause.
                    task.pause("");
                }
                tasks.clear();
                schedule.runningTasks.clear();
            }
            DiagLog.debugAlways("%s cancel all download task.", "DownloadScheduler");
        }
    }

}
