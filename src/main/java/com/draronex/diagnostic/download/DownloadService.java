/*
 * Android service that builds the per-client download queue and scheduler factories in its
 * constructor, then on create wraps them in one DownloadServiceImpl that becomes the binder. The
 * scheduler factory receives this service as its context along with the queue factory, and the
 * service is flagged to stop once unbound.
 */
package com.draronex.diagnostic.download;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.framework.AIDLService;

/**
 * <p>Title: DownloadService</p>
 */
@Deprecated
public class DownloadService extends AIDLService {

    public Context baseContext;

    public DownloadServiceImpl serviceImpl;
    public DownloadQueueFactory paramQueueManager;
    public DownloadSchedulerFactory schedulerManager;

    public DownloadService() {
        baseContext = this;
        paramQueueManager = new DownloadQueueFactory(clientRegistry);
        schedulerManager = new DownloadSchedulerFactory(baseContext, paramQueueManager);
        stopWhenUnbound = true;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        if (serviceImpl == null) {
            serviceImpl = new DownloadServiceImpl(clientRegistry, paramQueueManager, schedulerManager, messageHandler, requestDispatcher);
            binder = serviceImpl;
        }
    }

    @Override
    public final void onDestroy() {
        serviceImpl = null;
        Log.d("AIDLService", "onDestroy: DownloadService");
        super.onDestroy();
    }
}
