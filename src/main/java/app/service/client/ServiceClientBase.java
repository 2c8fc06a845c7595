/*
 * Gives subclasses a client for a bound service, with the binding handled by one ServiceWrapper
 * created in the constructor. The constructor starts binding. When the service registers this
 * client, the wrapper calls onServiceBund, which sets isBound and tells the IServiceClientNotify
 * listener; loss of the service runs back through onServiceUnbund. Each remote query checks two
 * flags: isBound on this client and bound on the wrapper. If either is false it returns false or
 * null. A RemoteException is printed and also gives that default, so callers cannot tell a failure
 * from a negative answer. The metadata getters do not touch the service; they read this
 * application's own manifest meta-data.
 */
package app.service.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.draronex.diagnostic.framework.IServiceInterface;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.framework.SimplePackageInfo;
import com.draronex.diagnostic.framework.StorePackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceInvokeNotificationConverter;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceWrapperNotify;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Client base
 */
public abstract class ServiceClientBase<TParam extends Serializable, TReturnData extends ServiceInvokeNotification> extends AbstractClient<TReturnData> implements IServiceWrapperNotify {
    private static final String TAG = "ClientBaseImpl";
    private Context context;
    private String serviceAction;
    private IServiceClientNotify serviceClientNotify;

    private IServiceInvokeNotificationConverter<TReturnData> converter;

    // SERVICE RELATIVE
    private AtomicBoolean isBound;
    /**
     * Owns the binding. This object is passed as both its client and its listener, so registration
     * uses this client's id and notify action, and connection events come back to the callbacks
     * below.
     */
    private ServiceWrapper<TParam, TReturnData> serviceWrapper;

    /**
     * Creates the client and starts binding to the service.
     *
     * @param context
     * @param listener
     */
    public ServiceClientBase(
            Context context,
            String serviceAction,
            IServiceClientNotify listener,
            IServiceInvokeNotificationConverter<TReturnData> converter) {
        this.context = context;
        this.serviceAction = serviceAction;
        this.serviceClientNotify = listener;
        this.converter = converter;

        this.serviceWrapper = new ServiceWrapper<TParam, TReturnData>(
                this,
                this.context,
                this,
                this.serviceAction,
                this.converter);

        this.isBound = new AtomicBoolean(false);
        // bind returns true as soon as the platform accepts the bind request, before the service
        // has connected, so isBound can be true while the wrapper's bound flag is still false.
        this.isBound.set(this.serviceWrapper.bind());
    }

    /**
     * Calls the service.
     *
     * @param randomId the task id
     * @param action   the action, an empty string is sent when null
     * @param data     params of the action
     * @return true if the service has received the call message, otherwise false.
     */
    public boolean call(String randomId, String action, String data) {
        // The two checks differ: isBound can be set by the bind request alone, while the wrapper's
        // bound flag turns true only after register succeeds.
        if (!this.isBound.get()) {
            return false;
        }
        boolean result = false;
        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if (wrapper.bound.get()) {
            try {
                // Example: call("t1", null, d) sends invoke(clientId, "t1", "", d).
                String actionValue = action != null ? action : "";
                IServiceInterface serviceInterface = wrapper.serviceInterface;
                // The wrapper clears serviceInterface on disconnect, so it is read once into a
                // local and null-checked before use.
                if (serviceInterface != null) {
                    result = serviceInterface.invoke(wrapper.client.getId(), randomId, actionValue, data);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean connect() {
        if (this.isBound.get()) {
            return true;
        }
        // The result of a new bind is returned but not stored in isBound; that flag turns true
        // only when onServiceBund runs after registration.
        return this.serviceWrapper.bind();
    }

    public void disconnect() {
        if (!this.isBound.get()) {
            return;
        }
        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if (wrapper.bound.get()) {
            try {
                IServiceInterface serviceInterface = wrapper.serviceInterface;
                if (serviceInterface != null) {
                    // Unregisters by the same client id used at registration, while the binder is
                    // still usable.
                    serviceInterface.unregister(wrapper.client.getId());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Runs the wrapper's disconnect path directly. It unbinds, and if the wrapper was
        // registered it calls onServiceUnbund, which clears isBound and notifies the listener.
        wrapper.onServiceDisconnected(null);
    }

    /**
     * filter by culture
     */
    public SimplePackageInfo filterByCulture(String filename, String culture) {
        // Unlike call, this query and the ones after it use serviceInterface without a null check,
        // so they rely on bound and serviceInterface changing together.
        if (!this.isBound.get()) {
            return null;
        }
        SimplePackageInfo info = null;
        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if (wrapper.bound.get()) {
            try {
                info = wrapper.serviceInterface.filterByCulture(filename, culture);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Gives null when not connected, or when the remote call throws.
     */
    public SimplePackageInfo[] filterByCulturePackageInfos(String serialNo) {
        if (!this.isBound.get()) {
            return null;
        }
        SimplePackageInfo[] infos = null;
        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if (wrapper.bound.get()) {
            try {
                infos = wrapper.serviceInterface.filterByCultures(serialNo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return infos;
    }

    /**
     * filter by culture with serial number
     */
    public SimplePackageInfo filterByCultureWithSerialNo(String filename, String culture) {
        if (!this.isBound.get()) {
            return null;
        }
        SimplePackageInfo info = null;
        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if (wrapper.bound.get()) {
            try {
                info = wrapper.serviceInterface.filterByCultureWithSerialNo(filename, culture);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * get application integer metadata
     */
    public int getApplicationIntegerMetadata(String key) {
        // Reads the meta-data of this app's own package. It returns 0 when the package lookup
        // fails, when there is no meta-data bundle, or when the key is absent.
        try {
            PackageManager pm = this.context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData != null ? appInfo.metaData.getInt(key, 0) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * get application long metadata
     */
    public long getApplicationLongMetadata(String key) {
        try {
            PackageManager pm = this.context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            // Uses the same integer lookup, with the int result returned as a long, and the same 0
            // defaults.
            return appInfo.metaData != null ? appInfo.metaData.getInt(key, 0) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * get application string metadata
     */
    public String getApplicationStringMetadata(String key) {
        try {
            PackageManager pm = this.context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            // Gives null when the bundle or the key is missing, or when the package lookup fails.
            return appInfo.metaData != null ? appInfo.metaData.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports only this client's flag, so it can be true after a bind request even before the
     * service has registered the client.
     */
    public boolean getIsBound() {
        return this.isBound.get();
    }

    /**
     * get package info
     */
    public SimplePackageInfo getPackageInfoEx(String pkg) {
        if (!this.isBound.get()) {
            return null;
        }
        SimplePackageInfo info = null;
        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if (wrapper.bound.get()) {
            try {
                info = wrapper.serviceInterface.getPackageInfo(pkg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * get store package info
     */
    public StorePackageInfo getStorePackage(String activationId) {
        if (!this.isBound.get()) {
            return null;
        }
        StorePackageInfo info = null;
        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if (wrapper.bound.get()) {
            try {
                info = wrapper.serviceInterface.getStorePackage(activationId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * get store package info by culture
     */
    public StorePackageInfo getStorePackageByCulture(String activationId, String cultures) {
        if (!this.isBound.get()) {
            return null;
        }
        StorePackageInfo info = null;
        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if (wrapper.bound.get()) {
            try {
                info = wrapper.serviceInterface.getStorePackageByCulture(activationId, cultures);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * whether a package exists for the culture
     */
    public boolean hasPackageByCulture(String activationId, String cultures) {
        if (!this.isBound.get()) {
            return false;
        }
        boolean result = false;
        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if (wrapper.bound.get()) {
            try {
                result = wrapper.serviceInterface.hasPackageByCulture(activationId, cultures);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean isLoadPackageComplete() {
        if (!this.isBound.get()) {
            return false;
        }
        boolean result = false;
        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if (wrapper.bound.get()) {
            try {
                result = wrapper.serviceInterface.isLoadPackageComplete();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * callback: the client is bind to the service
     *
     * @param serviceWrapper
     */
    @Override
    public void onServiceBund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> serviceWrapper) {
        // Is set before the listener runs, so a listener that calls back into call or the queries
        // already passes the first check.
        this.isBound.set(true);
        if (this.serviceClientNotify != null) {
            try {
                this.serviceClientNotify.onServiceConnected(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * callback: the client is unbind to the service.
     *
     * @param serviceWrapper
     */
    @Override
    public void onServiceUnbund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> serviceWrapper) {
        // Clearing the flag first makes every remote method return its default before the listener
        // is told.
        this.isBound.set(false);
        if (this.serviceClientNotify != null) {
            try {
                this.serviceClientNotify.onServiceDisconnected(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * callback: the data is from the service
     */
    @Override
    public void serviceNotify(TReturnData data) {
        // Passes each notification on with this client as the source, so one listener can serve
        // several clients.
        if (this.serviceClientNotify != null) {
            try {
                this.serviceClientNotify.onServiceResult(this, data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
