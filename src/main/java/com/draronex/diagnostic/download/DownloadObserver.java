/*
 * Callback contract through which a download task reports the start, progress changes and
 * completion of a download, each paired with a notification describing that event.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

public abstract interface DownloadObserver {
  public abstract void onDownloadStart(DownloadTask downloadTask, DownloadNotification notification);
  public abstract void onDownloadCompleted(DownloadTask downloadTask, DownloadNotification notification);
  public abstract void onDownloadProgressChanged(DownloadTask downloadTask, DownloadNotification notification);
}
