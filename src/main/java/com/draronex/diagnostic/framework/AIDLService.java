/*
 * Bound service that hands every binding client the binder stored in a public field and logs the
 * intent action on each bind. The constructor builds a message handler and a request dispatcher,
 * the dispatcher sharing the service's client registry. On unbind the service stops itself only if
 * the stop flag is set.
 */
package com.draronex.diagnostic.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AIDLService  extends Service {
    /**
     * onBind returns this field as-is, so each client receives whatever binder is assigned at the
     * moment it binds.
     */
    public  ServiceImplBase binder;
    public DiagnosticSettings clientRegistry = new DiagnosticSettings();
    public DefaultClientResourceFactory messageHandler;
    public ServiceClientResourceFactory requestDispatcher;
    public boolean stopWhenUnbound = false;

    public AIDLService() {
        this.messageHandler = new DefaultClientResourceFactory();
        this.requestDispatcher = new ServiceClientResourceFactory(this.clientRegistry);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        String action = intent.getAction();
        Log.i("AIDLService", "a client bind aidl service,act " + action);
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        boolean result = super.onUnbind(intent);
        if (this.stopWhenUnbound) {
            this.stopSelf();
        }
        return result;
    }

}
