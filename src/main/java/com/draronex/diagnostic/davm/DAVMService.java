/*
 * Android service that builds one DAVMServiceImpl on its first create and publishes it as the
 * binder, then drops that reference on destroy before the base teardown runs.
 */
package com.draronex.diagnostic.davm;

import com.draronex.diagnostic.framework.AIDLService;

public class DAVMService extends AIDLService {

    public DAVMServiceImpl serviceImpl;

    public DAVMService() {
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        if (serviceImpl == null) {
            serviceImpl = new DAVMServiceImpl(this, clientRegistry, messageHandler, requestDispatcher);
            binder = serviceImpl;
        }
    }

    @Override
    public final void onDestroy() {
        serviceImpl = null;
        super.onDestroy();
    }
}
