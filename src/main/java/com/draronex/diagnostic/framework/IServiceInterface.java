/*
 * Defines a Binder IPC contract, together with its Stub and Proxy, for looking up package records
 * by package name, culture or serial number, running commands and registering client callbacks. A
 * caller gets an IServiceInterface from Stub.asInterface. Within the same process that is the Stub
 * subclass itself. Across processes it is a Proxy that writes the arguments into a Parcel and
 * sends them under a transaction code. Stub.onTransact reads the arguments back in the same order,
 * calls the subclass method and writes the result for the Proxy to read. A process-wide default,
 * settable once, answers Proxy calls whose transaction the remote side reports as unhandled.
 */
package com.draronex.diagnostic.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method may throw RemoteException because Proxy calls cross into another process through
 * IBinder.transact.
 */
public interface IServiceInterface extends IInterface {
    SimplePackageInfo filterByCulture(String packageName, String culture) throws RemoteException;

    SimplePackageInfo filterByCultureWithSerialNo(String packageName, String serialNo) throws RemoteException;

    SimplePackageInfo[] filterByCultures(String culture) throws RemoteException;

    SimplePackageInfo getPackageInfo(String packageName) throws RemoteException;

    StorePackageInfo getStorePackage(String packageName) throws RemoteException;

    StorePackageInfo getStorePackageByCulture(String packageName, String culture) throws RemoteException;

    boolean hasPackageByCulture(String packageName, String culture) throws RemoteException;

    /**
     * The Proxy sends the serial number as a long, then the three strings in declaration order,
     * and the Stub reads them back in that same order; the result is the boolean the receiving
     * side returns.
     */
    boolean invoke(long serialNo, String method, String commandId, String commandInputs) throws RemoteException;

    boolean isLoadPackageComplete() throws RemoteException;

    /**
     * The callback crosses the process boundary as a binder, and the receiving side rebuilds it
     * with IClientInterface.Stub.asInterface, so the implementation gets an IClientInterface it
     * can call back.
     */
    boolean register(long serialNo, String packageName, IClientInterface callback) throws RemoteException;

    void unregister(long serialNo) throws RemoteException;

    /**
     * Server-side base class: a subclass implements the interface methods, and this class turns
     * incoming transactions into calls on them.
     */
    abstract class Stub extends Binder implements IServiceInterface {
        /**
         * Transaction codes shared by onTransact and Proxy, so each method must keep the same
         * number on both ends; they start at 1, which is IBinder.FIRST_CALL_TRANSACTION.
         */
        public static final int TRANSACTION_register = 1;
        public static final int TRANSACTION_unregister = 2;
        public static final int TRANSACTION_invoke = 3;
        public static final int TRANSACTION_getPackageInfo = 4;
        public static final int TRANSACTION_filterByCultures = 5;
        public static final int TRANSACTION_filterByCulture = 6;
        public static final int TRANSACTION_filterByCultureWithSerialNo = 7;
        public static final int TRANSACTION_getStorePackageByCulture = 8;
        public static final int TRANSACTION_getStorePackage = 9;
        public static final int TRANSACTION_hasPackageByCulture = 10;
        public static final int TRANSACTION_isLoadPackageComplete = 11;
        /**
         * Interface token that every Proxy call writes first and every onTransact case checks with
         * enforceInterface; both ends must use this exact string, since a mismatch makes
         * enforceInterface throw SecurityException.
         */
        private static final String DESCRIPTOR = "com.draronex.diagnostic.fwcom.IServiceInterface";

        /**
         * Registers this object as the local implementation for DESCRIPTOR, which is what lets
         * asInterface return it directly through queryLocalInterface instead of wrapping it in a
         * Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in this process that already implements the interface
         * is returned as is. Any other binder gets a new Proxy on each call.
         */
        public static IServiceInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof IServiceInterface)) {
                return (IServiceInterface) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public static IServiceInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Installs the fallback used by every Proxy when transact returns false. After a non-null
         * install, a second call throws IllegalStateException. A null argument is ignored and
         * returns false, leaving the slot open.
         */
        public static boolean setDefaultImpl(IServiceInterface iServiceInterface) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iServiceInterface != null) {
                Proxy.sDefaultImpl = iServiceInterface;
                return true;
            } else {
                return false;
            }
        }

        /**
         * A Stub is its own binder, so handing it to another process hands over this object.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token, then reads the arguments in the exact order the
         * matching Proxy method wrote them, then calls the subclass. It writes the no-exception
         * header before any result, because every Proxy method calls readException before reading
         * a result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            SimplePackageInfo simplePackageInfo;
            // 1598968902 is INTERFACE_TRANSACTION, answered with the descriptor below
            if (code != 1598968902) {
                switch (code) {
                    case TRANSACTION_register:
                        data.enforceInterface(DESCRIPTOR);
                        // The callback binder is turned back into an IClientInterface here, and a
                        // null binder becomes a null callback.
                        boolean register = register(data.readLong(), data.readString(), IClientInterface.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        // Booleans travel as int 1 or 0; the Proxy treats any non-zero value as
                        // true.
                        reply.writeInt(register ? 1 : 0);
                        return true;
                    case TRANSACTION_unregister:
                        data.enforceInterface(DESCRIPTOR);
                        unregister(data.readLong());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_invoke:
                        data.enforceInterface(DESCRIPTOR);
                        boolean invoke = invoke(data.readLong(), data.readString(), data.readString(), data.readString());
                        reply.writeNoException();
                        reply.writeInt(invoke ? 1 : 0);
                        return true;
                    case TRANSACTION_getPackageInfo:
                        data.enforceInterface(DESCRIPTOR);
                        SimplePackageInfo packageInfo = getPackageInfo(data.readString());
                        reply.writeNoException();
                        // A nullable result carries a leading marker: 1 followed by the object's
                        // data, or 0 alone, which the Proxy reads back as null.
                        if (packageInfo != null) {
                            reply.writeInt(1);
                            // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the
                            // object as a return value.
                            packageInfo.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_filterByCultures:
                        data.enforceInterface(DESCRIPTOR);
                        SimplePackageInfo[] filterByCultures = filterByCultures(data.readString());
                        reply.writeNoException();
                        // writeTypedArray writes the length, or -1 for a null array, then each
                        // element with its own null marker, so both a null array and null entries
                        // survive the trip.
                        reply.writeTypedArray(filterByCultures, 1);
                        return true;
                    case TRANSACTION_filterByCulture:
                        data.enforceInterface(DESCRIPTOR);
                        SimplePackageInfo filterByCulture = filterByCulture(data.readString(), data.readString());
                        reply.writeNoException();
                        if (filterByCulture != null) {
                            reply.writeInt(1);
                            filterByCulture.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_filterByCultureWithSerialNo:
                        data.enforceInterface(DESCRIPTOR);
                        simplePackageInfo = filterByCultureWithSerialNo(data.readString(), data.readString());
                        reply.writeNoException();
                        if (simplePackageInfo != null) {
                            reply.writeInt(1);
                            simplePackageInfo.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_getStorePackageByCulture:
                        data.enforceInterface(DESCRIPTOR);
                        StorePackageInfo storePackageByCulture = getStorePackageByCulture(data.readString(), data.readString());
                        reply.writeNoException();
                        if (storePackageByCulture != null) {
                            reply.writeInt(1);
                            storePackageByCulture.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_getStorePackage:
                        data.enforceInterface(DESCRIPTOR);
                        StorePackageInfo storePackage = getStorePackage(data.readString());
                        reply.writeNoException();
                        if (storePackage != null) {
                            reply.writeInt(1);
                            storePackage.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_hasPackageByCulture:
                        data.enforceInterface(DESCRIPTOR);
                        boolean hasPackageByCulture = hasPackageByCulture(data.readString(), data.readString());
                        reply.writeNoException();
                        reply.writeInt(hasPackageByCulture ? 1 : 0);
                        return true;
                    case TRANSACTION_isLoadPackageComplete:
                        data.enforceInterface(DESCRIPTOR);
                        boolean isLoadPackageComplete = isLoadPackageComplete();
                        reply.writeNoException();
                        reply.writeInt(isLoadPackageComplete ? 1 : 0);
                        return true;
                    // Codes not listed, such as DUMP_TRANSACTION, go to Binder, which returns
                    // false for codes it does not handle; that false is what makes a Proxy try the
                    // default implementation.
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        /**
         * Client-side implementation. Each method obtains two Parcels and writes the token and
         * arguments. It then sends a synchronous transaction (flags 0, so it waits for the reply)
         * and recycles both Parcels in finally, even when the call throws or returns early through
         * the default.
         */
        public static class Proxy implements IServiceInterface {
            /**
             * Shared by all Proxy instances and set only through Stub.setDefaultImpl; null means
             * no fallback.
             */
            public static IServiceInterface sDefaultImpl;
            /**
             * The remote binder that receives this Proxy's transactions; asBinder returns it.
             */
            public IBinder binder;

            public Proxy(IBinder remote) {
                binder = remote;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public SimplePackageInfo filterByCulture(String packageName, String culture) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(culture);

                    // transact returns false when the receiving side did not handle the code. Only
                    // in that case, and only with a default installed, the call is passed to the
                    // default with the same arguments. Otherwise readException rethrows any
                    // exception the Stub side wrote, and only then is the result read.
                    if (!this.binder.transact(TRANSACTION_filterByCulture, _data, _reply, 0) && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().filterByCulture(packageName, culture);
                    } else {
                        _reply.readException();
                        // The marker int selects between null and a SimplePackageInfo that its
                        // CREATOR builds from the rest of the reply.
                        return 0 != _reply.readInt() ? SimplePackageInfo.CREATOR.createFromParcel(_reply) : null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public SimplePackageInfo filterByCultureWithSerialNo(String packageName, String serialNo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(serialNo);

                    if (!this.binder.transact(TRANSACTION_filterByCultureWithSerialNo, _data, _reply, 0) && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().filterByCultureWithSerialNo(packageName, serialNo);
                    } else {
                        _reply.readException();
                        return 0 != _reply.readInt() ? SimplePackageInfo.CREATOR.createFromParcel(_reply) : null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public SimplePackageInfo[] filterByCultures(String culture) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(culture);

                    if (!this.binder.transact(TRANSACTION_filterByCultures, _data, _reply, 0) && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().filterByCultures(culture);
                    } else {
                        _reply.readException();
                        // createTypedArray mirrors writeTypedArray: a length of -1 gives null, and
                        // otherwise each element is read with its own null marker, so entries may
                        // be null.
                        return _reply.createTypedArray(SimplePackageInfo.CREATOR);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Not part of IServiceInterface; it returns the same token that every call writes
             * first.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public SimplePackageInfo getPackageInfo(String culture) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(culture);

                    if (!this.binder.transact(TRANSACTION_getPackageInfo, _data, _reply, 0) && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().getPackageInfo(culture);
                    } else {
                        _reply.readException();
                        return 0 != _reply.readInt() ? SimplePackageInfo.CREATOR.createFromParcel(_reply) : null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public StorePackageInfo getStorePackage(String culture) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(culture);

                    if (!this.binder.transact(TRANSACTION_getStorePackage, _data, _reply, 0) && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().getStorePackage(culture);
                    } else {
                        _reply.readException();
                        return 0 != _reply.readInt() ? StorePackageInfo.CREATOR.createFromParcel(_reply) : null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public StorePackageInfo getStorePackageByCulture(String culture, String serialNo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(culture);
                    _data.writeString(serialNo);

                    if (!this.binder.transact(TRANSACTION_getStorePackageByCulture, _data, _reply, 0) && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().getStorePackageByCulture(culture, serialNo);
                    } else {
                        _reply.readException();
                        return 0 != _reply.readInt() ? StorePackageInfo.CREATOR.createFromParcel(_reply) : null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasPackageByCulture(String packageName, String culture) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // _result stays false unless the reply int is non-zero, so a reply of 2 also
                // counts as true.
                boolean _result = false;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(culture);

                    if (!this.binder.transact(TRANSACTION_hasPackageByCulture, _data, _reply, 0) && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().hasPackageByCulture(packageName, culture);
                    } else {
                        _reply.readException();
                        if (0 != _reply.readInt()) {
                            _result = true;
                        }
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean invoke(long serialNo, String method, String culture, String cmd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(serialNo);
                    _data.writeString(method);
                    _data.writeString(culture);
                    _data.writeString(cmd);

                    // The long and the three strings are written in the order that onTransact's
                    // invoke case reads them; swapping any two would pass them to the wrong
                    // parameters.
                    if (!this.binder.transact(TRANSACTION_invoke, _data, _reply, 0) && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().invoke(serialNo, method, culture, cmd);
                    } else {
                        _reply.readException();
                        if (0 != _reply.readInt()) {
                            _result = true;
                        }
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isLoadPackageComplete() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;

                try {
                    // No arguments follow the token, matching the isLoadPackageComplete case,
                    // which reads nothing after enforceInterface.
                    _data.writeInterfaceToken(DESCRIPTOR);

                    if (!this.binder.transact(TRANSACTION_isLoadPackageComplete, _data, _reply, 0) && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().isLoadPackageComplete();
                    } else {
                        _reply.readException();
                        if (0 != _reply.readInt()) {
                            _result = true;
                        }
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean register(long serialNo, String packageName, IClientInterface callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(serialNo);
                    _data.writeString(packageName);
                    // Only the callback's binder is sent. A null callback is written as a null
                    // binder, which the Stub side turns into a null IClientInterface.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);

                    if (!this.binder.transact(TRANSACTION_register, _data, _reply, 0) && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().register(serialNo, packageName, callback);
                    } else {
                        _reply.readException();
                        if (0 != _reply.readInt()) {
                            _result = true;
                        }
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregister(long serialNo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(serialNo);

                    // No result follows, so the reply is only checked for a remote exception; the
                    // default receives the call only when transact returns false.
                    if (!this.binder.transact(TRANSACTION_unregister, _data, _reply, 0) && IServiceInterface.Stub.getDefaultImpl() != null) {
                        IServiceInterface.Stub.getDefaultImpl().unregister(serialNo);
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Implements every method as a no-op that returns null or false, with a null asBinder. It fits
     * the shape expected by setDefaultImpl.
     */
    class Default implements IServiceInterface {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public SimplePackageInfo filterByCulture(String packageName, String culture) {
            return null;
        }

        @Override
        public SimplePackageInfo filterByCultureWithSerialNo(String packageName, String serialNo) {
            return null;
        }

        @Override
        public SimplePackageInfo[] filterByCultures(String culture) {
            return null;
        }

        @Override
        public SimplePackageInfo getPackageInfo(String packageName) {
            return null;
        }

        @Override
        public StorePackageInfo getStorePackage(String packageName) {
            return null;
        }

        @Override
        public StorePackageInfo getStorePackageByCulture(String packageName, String culture) {
            return null;
        }

        @Override
        public boolean hasPackageByCulture(String packageName, String culture) {
            return false;
        }

        @Override
        public boolean invoke(long serialNo, String method, String commandId, String commandInputs) {
            return false;
        }

        @Override
        public boolean isLoadPackageComplete() {
            return false;
        }

        @Override
        public boolean register(long serialNo, String packageName, IClientInterface callback) {
            return false;
        }

        @Override
        public void unregister(long serialNo) {
        }
    }
}
