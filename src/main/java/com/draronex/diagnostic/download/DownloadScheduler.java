/*
 * Runs a polling loop on a scheduling thread. The loop pulls download parameters from one client's
 * queue and submits each as a task to a five-thread executor, admitting new work only while fewer
 * than five tasks sit in runningTasks, which is keyed by each parameter's first url. Each handled
 * message ends by posting the next one, with a 300 ms sleep when the scheduler is full or idle. As
 * the tasks' observer, it stamps every notification with the client id and forwards it to the
 * queue's client notifier. A completion removes the task's key, freeing a slot.
 */
package com.draronex.diagnostic.download;

import android.content.Context;
import android.os.Message;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.IClientResource;
import com.draronex.diagnostic.framework.ScheduleMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

import diag.log.DiagLog;

import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.util.concurrent.ConcurrentHashMap;

import storage.StoragePaths;

public final class DownloadScheduler extends ScheduleMachine
    implements IClientResource, DownloadObserver {
  public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  /**
   * Clamped to the range two to four: with 8 CPUs it is min(7,4)=4, and with 2 CPUs it is
   * max(2,1)=2.
   */
  public static final int CORE_POOL_SIZE =
      Math.max(2, Math.min(DownloadScheduler.CPU_COUNT - 1, 4));
  public static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
  public long clientId;
  public DefaultEventExecutorGroup executor;
  public DownloadParameterQueue queue;
  /**
   * Running tasks keyed by the first url of their parameter; the check-then-act steps on this map
   * are done under lock.
   */
  public ConcurrentHashMap<String, DownloadTask> runningTasks;
  public Object lock;
  public Strategy strategy;

  @Override
  public void handleMessage(Message message) {
    try {
      boolean scheduleNext;
      synchronized (this.lock) {
        // Five running downloads at most. When full, the message sleeps 300 ms and the finally
        // block posts the next scheduling message.
        scheduleNext = this.runningTasks.size() < 5;
      }
      if (!scheduleNext) {
        DiagLog.debugAlways(
            "%s task full, wait for next scheduling time.",
            "DownloadScheduler");
        CommonUtils.sleep(300);
        return;
      }

      DownloadParameter param = this.queue.poll(0);
      // A null parameter means there is nothing to schedule, so the loop idles for 300 ms before
      // trying again.
      if (param == null) {
        CommonUtils.sleep(300);
        return;
      }
      DiagLog.info(
          "%s request download, first url: %s",
          "DownloadScheduler",
          param.getUrls()[0]);

      String key = param.getUrls()[0];
      synchronized (this.lock) {
        // A parameter whose first url is already running is dropped rather than requeued, so
        // duplicate requests collapse into one download.
        if (this.runningTasks.containsKey(key)) {
          DiagLog.info(
              "%s repeat download task for: %s, canceled.",
              "DownloadScheduler",
              key);
          return;
        }
      }

      // The strategy of the first parameter scheduled is kept and reused for every later task of
      // this scheduler.
      if (strategy == null) {
        this.strategy = param.getStrategyInfo();
      }

      DownloadTask task =  StoragePaths.obtainTask(key);

      // Every field is set before submission because the task reads them when it runs. The key
      // also goes into runningTasks before submit, so the completion callback can remove it.
      task.listener = this;
      task.parameter = param;
      task.setCanceled(false);
      task.url = key;
      task.strategy = this.strategy;
      synchronized (this.lock) {
        this.runningTasks.put(key, task);
      }

      if (this.executor == null) {
        DiagLog.debugAlways(
            "%s init, CPUCount: %d, CorePoolSize: %d, MaximumPoolSize: %d",
            "DownloadScheduler",
            CPU_COUNT,
            CORE_POOL_SIZE,
            MAX_POOL_SIZE);
        // The executor is created lazily, when the first task is submitted.
        this.executor = new DefaultEventExecutorGroup(5);
      }
      this.executor.submit(task);
      DiagLog.info(
          "%s submit download success, url: %s",
          "DownloadScheduler",
          param.getUrls()[0]);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Runs on every path, including the early returns and exceptions, so each message always
      // schedules its successor.
      this.scheduleNext();
    }
  }

  public void onDownloadCompleted(DownloadTask task, DownloadNotification notification) {
    notification.setClientId(this.clientId);
    boolean scheduleNext;
    synchronized (this.lock) {
      // Frees the slot for this url, so a later handleMessage can admit another task.
      this.runningTasks.remove(task.url);
      scheduleNext = this.runningTasks.size() < 5;
    }
    this.queue.manager.notifier.dispatch(notification);
    if (scheduleNext) {
      DiagLog.infoAlways(
          "%s can schedule next download task.",
          "DownloadScheduler");
    }
  }

  public void onDownloadProgressChanged(DownloadTask task, DownloadNotification notification) {
    notification.setClientId(this.clientId);
    this.queue.manager.notifier.dispatch(notification);
  }

  public void onDownloadStart(DownloadTask task, DownloadNotification notification) {
    notification.setClientId(this.clientId);
    this.queue.manager.notifier.dispatch(notification);
  }

  public DownloadScheduler(Context context, DownloadParameterQueue queue, long clientId) {
    super("DownloadSchr$1");
    this.clientId = clientId;
    this.queue = queue;
    this.runningTasks = new ConcurrentHashMap();
    this.lock = new Object();
    super.start();
    // Posts the first message, which starts the polling loop.
    this.scheduleNext();
  }

  public void scheduleNext() {
    try {
      // Message code 1987 drives handleMessage. A failure to post is printed and swallowed, and no
      // further message follows.
      this.getScheduleHandler().sendEmptyMessage(1987);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  public long getClientId() {
    return this.clientId;
  }

  public void setClientId(long clientId) {
    this.clientId = clientId;
  }
}
