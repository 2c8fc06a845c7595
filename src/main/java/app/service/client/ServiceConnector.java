/*
 * Adapts Android's ServiceConnection callbacks for the service binding. A connected binder is
 * converted to IServiceInterface, linked to a death recipient, and handed to the
 * IServiceConnectorNotify listener. Binder death, a dead binding and a system disconnect all go
 * through onServiceDisconnected. The volatile disconnected flag is checked under the instance
 * lock, so each connection reports its loss once, whichever path arrives first.
 */
package app.service.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draronex.diagnostic.framework.IServiceInterface;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceConnectorNotify;

public final class ServiceConnector implements ServiceConnection {
    public ServiceConnector(IServiceConnectorNotify listener) {
        this.listener = listener;
        // Starts as disconnected, so a disconnect callback before any connection is ignored.
        this.disconnected = true;
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        this.onServiceDisconnected(name);
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        IServiceInterface serviceInterface = IServiceInterface.Stub.asInterface(service);
        try {
            // Cleared before linking, so a death notice that arrives right after linkToDeath is
            // reported instead of being dropped by the guard.
            this.disconnected = false;
            ServiceDeathRecipient linker = new ServiceDeathRecipient(serviceInterface, name, this);
            try {
                serviceInterface.asBinder().linkToDeath(linker, 0);
            } catch (RemoteException ex) {
                // If the binder is already dead, linkToDeath throws. The flag is restored and the
                // listener is never told about the connection.
                this.disconnected = true;
                throw ex;
            }
            if (this.listener != null) this.listener.onServiceConnected(serviceInterface);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        try {
            // report a disconnection only once per connection
            synchronized (this) {
                if (this.disconnected) return;
                this.disconnected = true;
            }
            if (this.listener != null) this.listener.onServiceDisconnected(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public IServiceConnectorNotify listener;
    public volatile boolean disconnected;

    @Override
    public final void onNullBinding(ComponentName name) {
        // Only logs; the listener is not called, so the wrapper stays unregistered for this
        // binding.
        Log.i("ServiceConnector", "onNullBinding:" + name.getClassName());
    }

    public static final class ServiceDeathRecipient implements IBinder.DeathRecipient {
        public ServiceDeathRecipient(IServiceInterface service, ComponentName componentName, ServiceConnector connection) {
            this.service = service;
            this.componentName = componentName;
            this.connection = connection;
        }

        @Override
        public final void binderDied() {
            Log.i("ServiceConnector", "a service is death.");
            // Unlinks first so this recipient is not kept on the dead binder, then reports through
            // the connector so the once-only guard applies.
            this.service.asBinder().unlinkToDeath(this, 0);
            this.connection.onServiceDisconnected(this.componentName);
        }

        public IServiceInterface service;
        public ComponentName componentName;
        public ServiceConnector connection;
    }
}
