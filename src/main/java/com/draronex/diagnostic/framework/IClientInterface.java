/*
 * Binder interface through which a service pushes string notifications to a client, in the AIDL
 * stub and proxy shape. Stub receives transactions: code 1 checks the interface token, reads a
 * string and calls serviceNotify, and the other handled code replies with the descriptor only.
 * Proxy, returned by asInterface for a binder that is not local, writes the token and string and
 * transacts code 1, falling back to a process-wide default implementation when the transaction is
 * not handled. Default is an implementation whose methods do nothing.
 */
package com.draronex.diagnostic.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IClientInterface extends IInterface {
    void serviceNotify(String notify) throws RemoteException;

    public abstract class Stub  extends Binder implements IClientInterface {

        /**
         * Returns the in-process object directly when the binder was attached under the same
         * descriptor, so no parceling happens; otherwise wraps it in a Proxy. A null binder gives
         * null.
         */
        public static IClientInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.draronex.diagnostic.fwcom.IClientInterface");
                return (IClientInterface)(localInterface != null && localInterface instanceof IClientInterface ? (IClientInterface)localInterface : new IClientInterface.Stub.Proxy(binder));
            }
        }

        public static IClientInterface getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Once a default is set, any further call throws, even with null; a null impl before that
         * returns false and sets nothing.
         */
        public static boolean setDefaultImpl(IClientInterface impl) {
            if (IClientInterface.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                IClientInterface.Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Registering under the descriptor is what lets queryLocalInterface in asInterface find
         * this object in the same process.
         */
        public Stub() {
            this.attachInterface(this, "com.draronex.diagnostic.fwcom.IClientInterface");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Checks the token that Proxy writes with writeInterfaceToken; a mismatch
                    // throws SecurityException before the string is read.
                    data.enforceInterface("com.draronex.diagnostic.fwcom.IClientInterface");
                    String notify = data.readString();
                    this.serviceNotify(notify);
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    reply.writeString("com.draronex.diagnostic.fwcom.IClientInterface");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IClientInterface {
            public static IClientInterface sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return "com.draronex.diagnostic.fwcom.IClientInterface";
            }

            public void serviceNotify(String notify) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.draronex.diagnostic.fwcom.IClientInterface");
                    data.writeString(notify);
                    // transact returns false when the remote did not handle the code; only then,
                    // and only if a default exists, is the call redirected locally. Otherwise
                    // readException rethrows any exception the remote wrote.
                    if (this.remote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().serviceNotify(notify);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }

    class Default implements IClientInterface {
        public void serviceNotify(String notify) {

        }

        public IBinder asBinder() {
            return null;
        }

    }


}
