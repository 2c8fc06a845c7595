/*
 * Builds one DownloadScheduler per client id and wires it to that client's DownloadParameterQueue
 * from the queue factory, so both share a single queue.
 */
package com.draronex.diagnostic.download;

import android.content.Context;

import app.quaretro.DummyServiceBase;

import com.draronex.diagnostic.framework.IClientResource;

public final class DownloadSchedulerFactory extends DummyServiceBase {
  public Context context;
  public DownloadQueueFactory queueFactory;

  public DownloadSchedulerFactory(Context context, DownloadQueueFactory queueFactory) {
    super(1);
    this.queueFactory = queueFactory;
    this.context = context;
  }

  @Override
  public final IClientResource createResource(long clientId) {
    // Constructing the scheduler also starts its polling loop.
    return new DownloadScheduler(
        this.context,
        (DownloadParameterQueue) this.queueFactory.getResource(clientId),
        clientId);
  }
}
