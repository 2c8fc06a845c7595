/*
 * A per-client queue of download parameters that also keeps the client record it was built from,
 * so consumers such as the scheduler can reach that record's notifier.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.framework.InterfaceClientRecord;
import com.draronex.diagnostic.framework.QueueClientResource;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

public final class DownloadParameterQueue extends QueueClientResource<DownloadParameter> {
  public InterfaceClientRecord manager;

  public DownloadParameterQueue(InterfaceClientRecord clientRecord) {
    super(clientRecord.clientId);
    this.manager = clientRecord;
  }

  /**
   * Returns the first queued parameter whose url list holds filterUrl by exact string equality. It
   * returns null when nothing matches, when the queue is empty, or when filterUrl is null.
   */
  public DownloadParameter findByUrl(String filterUrl) {
    DownloadParameter parameter = null;
    for(DownloadParameter item : queue) {
      String[] urls = item.getUrls();
      if (filterUrl!=null) {
        for (String url : urls) {
          if (url.equals(filterUrl)) {
            parameter = item;
            break;
          }
        }
      }
      if (parameter!=null) {
        break;
      }
    }
    return parameter;
  }
}
