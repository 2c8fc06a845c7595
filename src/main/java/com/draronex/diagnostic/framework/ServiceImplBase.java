/*
 * Binder service base that keeps one record per client in clientContainer's cache, keyed by client
 * id. register builds the record, caches it and attaches its per-client resource and notifier from
 * the two factories. It then makes the record the fallback client and links a death recipient.
 * invoke looks the caller up, falling back to that client, and delegates to the subclass's
 * doInvoke. unregister, also reached on client death, runs the subclass hook, shuts down the
 * record's resources and removes it from both factories and the cache. The package query methods
 * return null or false by default.
 */
package com.draronex.diagnostic.framework;

import android.os.RemoteException;
import android.util.Log;

import java.util.Date;
import java.util.Map;

public abstract class ServiceImplBase extends IServiceInterface.Stub implements IClientDeathNotificationAction {
    private static final String TAG = "ServiceImplBase";
    /**
     * Most recently registered record. invoke uses it when an id is not cached, and unregister
     * clears it only if it is the record being removed, so a newer client stays as the fallback.
     */
    public InterfaceClientRecord client;
    private DiagnosticSettings clientContainer;
    private DefaultClientResourceFactory notificationQueueManager;
    private ServiceClientResourceFactory notificationSchedulerManager;

    public ServiceImplBase(DiagnosticSettings clientContainer, DefaultClientResourceFactory notificationQueueManager, ServiceClientResourceFactory notificationSchedulerManager) {
        this.clientContainer = clientContainer;
        this.notificationQueueManager = notificationQueueManager;
        this.notificationSchedulerManager = notificationSchedulerManager;
    }

    public abstract boolean doInvoke(InterfaceClientRecord clientRecord, final String serviceName, final String commandText, final String arguments);

    @Override
    public SimplePackageInfo filterByCulture(String applicationId, String culture) {
        return null;
    }

    @Override
    public SimplePackageInfo filterByCultureWithSerialNo(String serialNo, String culture) {
        return null;
    }

    @Override
    public SimplePackageInfo[] filterByCultures(String applicationId) {
        return null;
    }

    public DiagnosticSettings getClientContainer() {
        return clientContainer;
    }

    public DefaultClientResourceFactory getNotificationQueueManager() {
        return notificationQueueManager;
    }

    public ServiceClientResourceFactory getNotificationSchedulerManager() {
        return notificationSchedulerManager;
    }

    @Override
    public SimplePackageInfo getPackageInfo(String applicationId) {
        return null;
    }

    @Override
    public StorePackageInfo getStorePackage(String resourcePath) {
        return null;
    }

    @Override
    public StorePackageInfo getStorePackageByCulture(String resourcePath, String culture) {
        return null;
    }

    @Override
    public boolean hasPackageByCulture(String applicationId, String culture) {
        return false;
    }

    @Override
    public boolean invoke(long clientId, String serviceName, String commandText, String arguments) {
        try {
            // An id that is not cached falls back to the last registered client, so a stale id
            // still reaches that client while one exists. Any exception from the lookup or from
            // doInvoke is logged and reported as false.
            InterfaceClientRecord clientRecord = (InterfaceClientRecord) clientContainer.getCachedObject(clientId);
            if (clientRecord == null) {
                clientRecord = client;
                if (clientRecord == null) {
                    Log.e(TAG, "client " + clientId + ">>>>>>> not found.");
                    return false;
                }
            }
            return doInvoke(clientRecord, serviceName, commandText, arguments);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "client " + clientId + " invoke " + serviceName + ".");
            return false;
        }
    }

    @Override
    public boolean isLoadPackageComplete() {
        return false;
    }

    @Override
    public void onClientDeath(long clientId) {
        // Death handling uses the same teardown as an explicit unregister.
        unregister(clientId);
        Log.i(TAG, "client " + clientId + " death.");
    }

    public void onRegistered(InterfaceClientRecord clientRecord) {
        this.client = clientRecord;
    }

    public abstract void onUnregister(InterfaceClientRecord clientRecord);

    @Override
    public boolean register(long clientId, String tag, IClientInterface clientInterface) throws RemoteException {
        InterfaceClientRecord clientRecord = new InterfaceClientRecord();
        clientRecord.client = clientInterface;
        clientRecord.clientId = clientId;
        Date now = new Date();

        // The record is cached before the resources are attached and before linkToDeath, so the
        // rollback in the catch below can find it through unregister.
        this.clientContainer.putCachedObject(clientRecord.clientId, clientRecord);

        // Both objects are fetched per clientId, and removeClient releases them again in
        // unregister.
        clientRecord.resource = (DelayedServiceInvokeNotification) this.notificationQueueManager.getResource(clientId);
        clientRecord.notifier = (ServiceNotifyHandler) this.notificationSchedulerManager.getResource(clientId);

        // A subclass that overrides onRegistered without calling super leaves client unchanged.
        onRegistered(clientRecord);

        ClientDeathRecipient clientDeathRecipient = new ClientDeathRecipient(clientId, clientInterface, this, clientRecord.userData);
        try {
            // linkToDeath throws RemoteException when the client's process is already dead. The
            // record is then torn down and the exception is passed on to the caller.
            clientInterface.asBinder().linkToDeath(clientDeathRecipient, 0);
        } catch (RemoteException e) {
            unregister(clientId);
            throw e;
        }

        Log.i(TAG, "client " + clientId + " register ok.");
        return true;
    }

    @Override
    public void unregister(long clientId) {
        InterfaceClientRecord clientRecord = (InterfaceClientRecord) this.clientContainer.getCachedObject(clientId);
        // Unknown ids return at once, so a death notification after an explicit unregister, or a
        // repeated call, does nothing.
        if (clientRecord == null) {
            return;
        }

        try {
            onUnregister(clientRecord);
        } catch (Exception e) {
            // ignored so that the client is still released
        }

        // The notifier is stopped and the resource cleared before both are released from the
        // factories and the record is dropped from the cache.
        if (clientRecord.notifier != null) {
            clientRecord.notifier.stop();
        }
        if (clientRecord.resource != null) {
            clientRecord.resource.clear();
        }

        this.notificationSchedulerManager.removeClient(clientId);
        this.notificationQueueManager.removeClient(clientId);
        ((Map) this.clientContainer.cache).remove(Long.valueOf(clientId));
        if (this.client == clientRecord) {
            this.client = null;
        }

        Log.i(TAG, "client " + clientId + " unregister ok.");
    }
}
