/*
 * Binds to a service in this app's own package and registers the client with it. bind sends an
 * Intent through bindService with a ServiceConnector. When the connector reports a binder,
 * onServiceConnected registers the client's id, notify action and a ClientProxy, and bound becomes
 * the result. Success is passed on to the IServiceWrapperNotify listener through onServiceBund,
 * and failure unbinds. On disconnect, serviceInterface is cleared and the binding is released;
 * onServiceUnbund fires only if registration had succeeded. The static helpers read the client id
 * and notify action from manifest meta-data.
 */
package app.service.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.IServiceInterface;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ClientProxy;
import com.draronex.diagnostic.fwcom.servicedriver.IClient;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceConnectorNotify;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceInvokeNotificationConverter;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceWrapperNotify;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Binds to the service and registers the client with it.
 */
public final class ServiceWrapper<TParam extends Serializable, TReturnData extends ServiceInvokeNotification> implements IServiceConnectorNotify {
    public ServiceWrapper(
            IClient<TReturnData> client,
            Context context,
            IServiceWrapperNotify listener,
            String serviceAction,
            IServiceInvokeNotificationConverter<TReturnData> converter) {
        this.client = client;
        this.context = context;
        this.converter = converter;
        this.wrapperNotify = listener;
        this.serviceAction = serviceAction;

        this.bound = new AtomicBoolean(false);
        this.clientProxy = new ClientProxy<TReturnData>(client, this.converter);
        this.connector = new ServiceConnector(this);
    }

    public final boolean bind() {
        // Being registered already counts as success; a bind still pending is requested again.
        if (this.bound.get()) return true;

        Intent intent = new Intent();
        // The action is added only when it is non-empty; the package is always set, which limits
        // the bind to this application's package.
        if (!TextUtils.isEmpty(this.serviceAction)) intent.setAction(this.serviceAction);
        intent.setPackage(getPackageName(this.context));

        boolean result = false;
        try {
            result = this.context.bindService(intent, this.connector, Context.BIND_AUTO_CREATE);
            // A refused bind still leaves the connector to release, so unbind is called. An
            // exception from bindService gives false without that cleanup.
            if (!result) unbind();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public final void unbind() {
        // Both are cleared before unbindService, so callers checking bound stop using the
        // interface even if unbindService throws.
        this.bound.set(false);
        this.serviceInterface = null;
        try {
            this.context.unbindService(this.connector);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onServiceConnected(IServiceInterface serviceInterface) {
        this.serviceInterface = serviceInterface;

        boolean result = false;
        try {
            // Registers with the ClientProxy built in the constructor, which carries the client
            // and converter; the service's answer becomes the bound flag.
            result = serviceInterface.register(this.client.getId(), this.client.getNotifyAction(), this.clientProxy);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        this.bound.set(result);

        // A failed registration unbinds without telling the listener, because it was never told of
        // a connection.
        if (!result) this.unbind();
        else {
            if (this.wrapperNotify != null) {
                this.wrapperNotify.onServiceBund(this);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.serviceInterface = null;

        // Runs on every disconnect. A second unbind of the same connection throws inside unbind
        // and is swallowed there. unbind clears bound, so it is read first.
        boolean wasBound = this.bound.get();
        this.unbind();

        if (wasBound) {
            this.bound.set(false);

            if (this.wrapperNotify != null) {
                this.wrapperNotify.onServiceUnbund(this);
            }
        }
    }

    public IClient<TReturnData> client;
    public String serviceAction;
    public Context context;
    public IServiceWrapperNotify wrapperNotify;
    public IServiceInterface serviceInterface;
    public ServiceConnector connector;
    public IServiceInvokeNotificationConverter<TReturnData> converter;
    /**
     * True only between a successful register and the next disconnect or unbind; ServiceClientBase
     * reads it before every remote call.
     */
    public AtomicBoolean bound;
    public ClientProxy<TReturnData> clientProxy;


    public static String getClientNotifyAction(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // If there is no meta-data bundle, the exception is caught and null is returned. An
            // absent key yields the text "null", because String.valueOf is given a null object.
            return String.valueOf(appInfo.metaData.get("notifyAction"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static long getClientId(Context context) {
        long clientId = 0;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String tmp = String.valueOf(appInfo.metaData.get("appId"));
            // Example: appId 42 gives "42" and then 42. An absent key gives "null", Long.valueOf
            // throws, and the catch leaves the result at 0.
            if (!TextUtils.isEmpty(tmp)) clientId = Long.valueOf(tmp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return clientId;
    }

    public static String getPackageName(Context context) {
        // The bind Intent's package, so only a service declared in this same package can match.
        return context.getPackageName();
    }
}
