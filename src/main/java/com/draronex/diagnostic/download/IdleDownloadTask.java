/*
 * A pooled download task whose executeDownload does nothing, so running it returns at once without
 * notifying the observer.
 */
package com.draronex.diagnostic.download;

import io.netty.util.Recycler;

public final class IdleDownloadTask extends DownloadTask {
  /**
   * A separate Netty Recycler pool holds these no-op tasks.
   */
  public static final Recycler<IdleDownloadTask> POOL =
      new Recycler<IdleDownloadTask>() {
        @Override
        public final IdleDownloadTask newObject(Recycler.Handle<IdleDownloadTask> handle) {
          return new IdleDownloadTask(handle);
        }
      };
  public final Recycler.Handle<IdleDownloadTask> handle;

  public IdleDownloadTask(Recycler.Handle<IdleDownloadTask> handle) {
    super();
    this.handle = handle;
  }

  @Override
  public void executeDownload() {}
}
