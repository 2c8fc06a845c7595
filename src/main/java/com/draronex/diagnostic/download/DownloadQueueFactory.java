/*
 * Creates one DownloadParameterQueue per client id. It looks up the client record in the settings
 * cache by that id and casts it to InterfaceClientRecord before building the queue.
 */
package com.draronex.diagnostic.download;

import app.quaretro.DummyServiceBase;

import com.draronex.diagnostic.framework.DiagnosticSettings;
import com.draronex.diagnostic.framework.IClientResource;
import com.draronex.diagnostic.framework.InterfaceClientRecord;

public final class DownloadQueueFactory extends DummyServiceBase {
  public DiagnosticSettings resourcePool;

  public DownloadQueueFactory(DiagnosticSettings resourcePool) {
    super(1);
    this.resourcePool = resourcePool;
  }

  @Override
  public final IClientResource createResource(long clientId) {
    return new DownloadParameterQueue(
        (InterfaceClientRecord) this.resourcePool.getCachedObject(clientId));
  }
}
