/*
 * Base for a runnable download job that carries its url, parameter, strategy and observer. It
 * tracks cancellation and per-parameter outcome counters in volatile fields that are read across
 * threads. run wraps the subclass's executeDownload and swallows any exception, and progress
 * reaches the observer through notifyProgressChanged.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

public abstract class DownloadTask implements Runnable {
  public String url;
  public DownloadParameter parameter;
  public Strategy strategy;
  public volatile String pausedUrl;
  public volatile boolean canceled = false;
  public volatile int completedCount;
  public volatile int canceledCount;
  public volatile int failedCount;
  public DownloadObserver listener;

  public void pause(String url) {
    // A repeated pause on the same url while the task is already canceled changes nothing.
    if (this.canceled && url != null && url.equals(this.pausedUrl)) {
      return;
    }
    try {
      this.canceled = true;
      this.pausedUrl = url;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean isCanceled() {
    return this.canceled;
  }

  public void setCanceled(boolean cancelFag) {
    this.canceled = cancelFag;
  }

  @Override
  public final void run() {
    try {
      this.executeDownload();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public abstract void executeDownload();

  public final void notifyProgressChanged(DownloadNotification notification) {
    // Observer failures are caught, so a faulty observer cannot abort the download.
    if (this.listener != null) {
      try {
        this.listener.onDownloadProgressChanged(this, notification);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
