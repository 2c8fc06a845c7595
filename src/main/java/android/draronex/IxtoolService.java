/*
 * Defines a Binder interface for device-control calls, together with both ends of its
 * cross-process path. A caller gets an IxtoolService from Stub.asInterface. In the serving process
 * that is the Stub subclass itself. Elsewhere it is a Proxy that writes the interface token and
 * each argument into a Parcel, sends it under a numeric transaction code, and reads back an
 * exception slot and any result. Stub.onTransact undoes the same steps in the same order and then
 * calls the concrete method. A static fallback shared by every Proxy takes over when a transaction
 * is not handled, and Default supplies a do-nothing version.
 */
package android.draronex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because, when reached through a Proxy, the call crosses a
 * process boundary and can fail in transport.
 */
public interface IxtoolService extends IInterface
{

	void closeLed(String message) throws RemoteException;

	void openLed(String on) throws RemoteException;

	void reboot(final String message) throws RemoteException;

	void setDoIPaddress(String ipaddr, String netmask, String gateway, String dns) throws RemoteException;

	void setEspState(boolean state) throws RemoteException;

	void setEthState(boolean state) throws RemoteException;

	void setEthdhcp() throws RemoteException;

	boolean setEthon(String key) throws RemoteException;

	void setHostapd(String apName, String password) throws RemoteException;

	void setHostapdoff() throws RemoteException;

	void setHostapdon() throws RemoteException;

	void setIPaddress(String ipaddr, String netmask, String gateway, String dns1, String dns2) throws RemoteException;

	void setLogo(String path) throws RemoteException;

	void setWifiEnabled(boolean enable) throws RemoteException;

	/**
	 * On the wire these travel as int, String, int in this order, with each boolean sent as 1 or
	 * 0.
	 */
	void shutdown(boolean isComfirm, String val, boolean z) throws RemoteException;

	void writeLed(int led, int color) throws RemoteException;

	/**
	 * Server-side base: a service subclasses Stub, implements the methods, and hands the Stub to
	 * clients as its IBinder; incoming calls then arrive in onTransact.
	 */
	abstract class Stub extends Binder implements IxtoolService
	{
		private static final String DESCRIPTOR = "android.draronex.IxtoolService";//IxtoolService的完整类名
		public static final int TRANSACTION_setIPaddress       = (IBinder.FIRST_CALL_TRANSACTION + 0);//setIPaddress分发请求ID
		/**
		 * Codes are consecutive offsets from FIRST_CALL_TRANSACTION. Proxy and onTransact choose
		 * the method by these numbers alone, so a peer process must use the same table;
		 * renumbering one entry sends its calls to a different method.
		 */
		public static final int TRANSACTION_setDoIPaddress     = (IBinder.FIRST_CALL_TRANSACTION + 1);
		public static final int TRANSACTION_setEthon           = (IBinder.FIRST_CALL_TRANSACTION + 2);
		public static final int TRANSACTION_reboot             = (IBinder.FIRST_CALL_TRANSACTION + 3);
		public static final int TRANSACTION_shutdown           = (IBinder.FIRST_CALL_TRANSACTION + 4);
		public static final int TRANSACTION_openLed            = (IBinder.FIRST_CALL_TRANSACTION + 5);
		public static final int TRANSACTION_setLogo            = (IBinder.FIRST_CALL_TRANSACTION + 6);
		public static final int TRANSACTION_writeLed           = (IBinder.FIRST_CALL_TRANSACTION + 7);
		public static final int TRANSACTION_closeLed           = (IBinder.FIRST_CALL_TRANSACTION + 8);
		public static final int TRANSACTION_setHostapd         = (IBinder.FIRST_CALL_TRANSACTION + 9);
		public static final int TRANSACTION_setHostapdoff      = (IBinder.FIRST_CALL_TRANSACTION + 10);
		public static final int TRANSACTION_setHostapdon       = (IBinder.FIRST_CALL_TRANSACTION + 11);
		public static final int TRANSACTION_setWifiEnabled     = (IBinder.FIRST_CALL_TRANSACTION + 12);
		public static final int TRANSACTION_setEspState        = (IBinder.FIRST_CALL_TRANSACTION + 13);
		public static final int TRANSACTION_setEthState        = (IBinder.FIRST_CALL_TRANSACTION + 14);
		public static final int TRANSACTION_setEthdhcp         = (IBinder.FIRST_CALL_TRANSACTION + 15);

		public Stub()
		{
			// Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
			// returns it and asInterface can skip the Proxy.
			attachInterface(this, DESCRIPTOR);
		}//Stub

		/**
		 * Returns null for a null binder, and the object itself when the binder is a local
		 * IxtoolService; otherwise it returns a new Proxy. A local result means calls run directly
		 * on the caller's thread with no parceling.
		 */
		public static IxtoolService asInterface(IBinder iBinder)
		{
			if(iBinder == null)
			{
				return null;
			}
			IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
			// A local interface of some other type under the same descriptor is not cast; it gets
			// a Proxy, just like a remote binder.
			if(queryLocalInterface == null || !(queryLocalInterface instanceof IxtoolService))
			{
				return new Proxy(iBinder);
			}
			return (IxtoolService)queryLocalInterface;
		}//asInterface

		public static IxtoolService getDefaultImpl()
		{
			// Reads the static field shared by all Proxy instances; it stays null until
			// setDefaultImpl succeeds.
			return Proxy.sDefaultImpl;
		}//getDefaultImpl

		/**
		 * Maps a transaction code back to its method name, for example FIRST_CALL_TRANSACTION + 7
		 * to "writeLed"; any code outside the sixteen listed gives null.
		 */
		public static String getDefaultTransactionName(int n)
		{
			switch(n)
			{
				default:
				{
					return null;
				}
				case TRANSACTION_writeLed:
				{
					return "writeLed";
				}
				case TRANSACTION_shutdown:
				{
					return "shutdown";
				}
				case TRANSACTION_setWifiEnabled:
				{
					return "setWifiEnabled";
				}
				case TRANSACTION_setLogo:
				{
					return "setLogo";
				}
				case TRANSACTION_setHostapdon:
				{
					return "setHostapdon";
				}
				case TRANSACTION_setHostapdoff:
				{
					return "setHostapdoff";
				}
				case TRANSACTION_setHostapd:
				{
					return "setHostapd";
				}
				case TRANSACTION_setIPaddress:
				{
					return "setIPaddress";
				}
				case TRANSACTION_setEthon:
				{
					return "setEthon";
				}
				case TRANSACTION_setEthState:
				{
					return "setEthState";
				}
				case TRANSACTION_setEthdhcp:
				{
					return "setEthdhcp";
				}
				case TRANSACTION_setEspState:
				{
					return "setEspState";
				}
				case TRANSACTION_setDoIPaddress:
				{
					return "setDoIPaddress";
				}
				case TRANSACTION_reboot:
				{
					return "reboot";
				}
				case TRANSACTION_openLed:
				{
					return "openLed";
				}
				case TRANSACTION_closeLed:
				{
					return "closeLed";
				}
			}
		}//getDefaultTransactionName

		public static boolean setDefaultImpl(IxtoolService sDefaultImpl)
		{
			// The fallback can be set only once. The first non-null argument is stored and true is
			// returned; a null argument, or any later call, returns false and leaves the stored
			// one in place.
			if(Proxy.sDefaultImpl == null && sDefaultImpl != null)
			{
				Proxy.sDefaultImpl = sDefaultImpl;
				return true;
			}
			return false;
		}//setDefaultImpl

		public IBinder asBinder()
		{
			// A Stub is its own binder, unlike Proxy, which returns the remote binder it wraps.
			return this;
		}//asBinder

		public String getTransactionName(int n)
		{
			return Stub.getDefaultTransactionName(n);
		}//getTransactionName

		/**
		 * Each known case checks the interface token and reads the arguments in exactly the order
		 * Proxy wrote them. It then calls the implementation and writes a no-exception marker,
		 * which Proxy reads before anything else. Returning true tells Binder the code was
		 * handled; unknown codes go to Binder's own handling.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch(code)
			{
				default:
				{
					return super.onTransact(code, data, reply, flags);
				}
				case TRANSACTION_writeLed:
				{
					// Rejects the call when the token Proxy wrote first does not equal DESCRIPTOR,
					// before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					// Order matters here: the first int is the led and the second the value,
					// matching Proxy's two writeInt calls.
					int int1 = data.readInt();
					int int2 = data.readInt();
					this.writeLed(int1, int2);
					// If writeLed throws, this line is not reached and the exception propagates
					// out of onTransact instead.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_openLed:
				{
					data.enforceInterface(DESCRIPTOR);
					this.openLed(data.readString());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_shutdown:
				{
					data.enforceInterface(DESCRIPTOR);
					// Booleans arrive as ints, and any nonzero value counts as true, so 1 from
					// Proxy or any other nonzero int both read as true.
					boolean b = data.readInt() != 0;
					String string = data.readString();
					boolean b2 = data.readInt() != 0;
					this.shutdown(b, string, b2);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setWifiEnabled:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setWifiEnabled(data.readInt() != 0);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_setLogo:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setLogo(data.readString());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setIPaddress:
				{
					data.enforceInterface(DESCRIPTOR);
					// Java evaluates arguments left to right, so the five readString calls fill
					// ipaddr, netmask, gateway, dns1 and dns2 in the order Proxy wrote them.
					this.setIPaddress(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setHostapdon:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setHostapdon();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setHostapdoff:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setHostapdoff();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setHostapd:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setHostapd(data.readString(), data.readString());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setEthon:
				{
					data.enforceInterface(DESCRIPTOR);
					// setEthon is the only call with a result. The result goes after the
					// no-exception marker as 1 for true and 0 for false, the order in which
					// Proxy.setEthon reads it back.
					final boolean ethon = this.setEthon(data.readString());
					reply.writeNoException();
					reply.writeInt(ethon ? 1 : 0);
					return true;
				}
				case TRANSACTION_setEthState:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setEthState(data.readInt() != 0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setEthdhcp:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setEthdhcp();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setEspState:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setEspState(data.readInt() != 0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setDoIPaddress:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setDoIPaddress(data.readString(), data.readString(), data.readString(), data.readString());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_reboot:
				{
					data.enforceInterface(DESCRIPTOR);
					this.reboot(data.readString());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_closeLed:
				{
					data.enforceInterface(DESCRIPTOR);
					this.closeLed(data.readString());
					reply.writeNoException();
					return true;
				}
				// This code has no token check and no method call; it only writes DESCRIPTOR into
				// the reply, letting a caller ask which interface the binder serves.
				case 1598968902:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}
		}

		/**
		 * Client side for a binder in another process: each method builds a request, calls
		 * transact, and decodes the reply.
		 */
		public static class Proxy implements IxtoolService
		{
			/**
			 * This field is public and static, so one fallback serves every Proxy in the process;
			 * Stub.setDefaultImpl is what fills it.
			 */
			public static IxtoolService sDefaultImpl;
			/**
			 * The binder given to asInterface; asBinder returns it unchanged.
			 */
			private IBinder mRemote;

			public Proxy(IBinder mRemote)
			{
				this.mRemote = mRemote;
			}

			public IBinder asBinder()
			{
				return this.mRemote;
			}

			@Override
			public void closeLed(String s) throws RemoteException
			{
				// Request and reply parcels come from Parcel's pool and go back in the finally
				// block on every exit, including when a RemoteException is thrown.
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					// The token has to come before the arguments, because onTransact checks it
					// before reading anything.
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(s);
					// If the remote handled the code, or no fallback exists, readException
					// rethrows any exception the server recorded and otherwise returns. Only when
					// transact returns false and a fallback is set does the call go to the
					// fallback instead, and then the reply is never read.
					if(mRemote.transact(TRANSACTION_closeLed, obtain, obtain2, 0) || Stub.getDefaultImpl() == null)
					{
						obtain2.readException();
						return;
					}
					Stub.getDefaultImpl().closeLed(s);
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			/**
			 * This is the same DESCRIPTOR the Stub enforces on every incoming call.
			 */
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public void openLed(String s) throws RemoteException
			{
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(s);
					// Flags 0 makes this a two-way call, so the reply parcel is filled before
					// transact returns.
					if(mRemote.transact(TRANSACTION_openLed, obtain, obtain2, 0) || Stub.getDefaultImpl() == null)
					{
						obtain2.readException();
						return;
					}
					Stub.getDefaultImpl().openLed(s);
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void reboot(final String s) throws RemoteException
			{
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(s);
					if(mRemote.transact(TRANSACTION_reboot, obtain, obtain2, 0) || Stub.getDefaultImpl() == null)
					{
						obtain2.readException();
						return;
					}
					Stub.getDefaultImpl().reboot(s);
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void setDoIPaddress(final String s, final String s2, final String s3, final String s4) throws RemoteException
			{
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(s);
					obtain.writeString(s2);
					obtain.writeString(s3);
					obtain.writeString(s4);
					if(mRemote.transact(TRANSACTION_setDoIPaddress, obtain, obtain2, 0) || Stub.getDefaultImpl() == null)
					{
						obtain2.readException();
						return;
					}
					Stub.getDefaultImpl().setDoIPaddress(s, s2, s3, s4);
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void setEspState(boolean b) throws RemoteException
			{
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					obtain.writeInterfaceToken(DESCRIPTOR);
					// Booleans are sent as 1 or 0 because the Stub reads them back with readInt.
					obtain.writeInt(b ? 1 : 0);
					if(mRemote.transact(TRANSACTION_setEspState, obtain, obtain2, 0) || Stub.getDefaultImpl() == null)
					{
						obtain2.readException();
						return;
					}
					Stub.getDefaultImpl().setEspState(b);
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void setEthState(boolean b) throws RemoteException
			{
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeInt(b ? 1 : 0);
					if(mRemote.transact(TRANSACTION_setEthState, obtain, obtain2, 0) || Stub.getDefaultImpl() == null)
					{
						obtain2.readException();
						return;
					}
					Stub.getDefaultImpl().setEthState(b);
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void setEthdhcp() throws RemoteException
			{
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					obtain.writeInterfaceToken(DESCRIPTOR);
					// No arguments follow the token; the request holds the token alone.
					if(mRemote.transact(TRANSACTION_setEthdhcp, obtain, obtain2, 0) || Stub.getDefaultImpl() == null)
					{
						obtain2.readException();
						return;
					}
					Stub.getDefaultImpl().setEthdhcp();
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public boolean setEthon(String str) throws RemoteException
			{
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(str);
					// The condition is written the other way round from closeLed but has the same
					// outcome: the fallback is used only when transact returns false and one is
					// set.
					if(!mRemote.transact(TRANSACTION_setEthon, obtain, obtain2, 0) && Stub.getDefaultImpl() != null)
					{
						// The fallback's answer is returned directly and the reply parcel stays
						// unread.
						return Stub.getDefaultImpl().setEthon(str);
					}
					obtain2.readException();
					// The result is read only after readException, because the Stub writes the
					// marker before the int; a reply int of 1 gives true and 0 gives false.
					return obtain2.readInt() != 0;
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void setHostapd(String str, String str2) throws RemoteException
			{
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(str);
					obtain.writeString(str2);
					if(mRemote.transact(TRANSACTION_setHostapd, obtain, obtain2, 0) || Stub.getDefaultImpl() == null)
					{
						obtain2.readException();
						return;
					}
					Stub.getDefaultImpl().setHostapd(str, str2);
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void setHostapdoff() throws RemoteException
			{
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					obtain.writeInterfaceToken(DESCRIPTOR);
					if(mRemote.transact(TRANSACTION_setHostapdoff, obtain, obtain2, 0) || Stub.getDefaultImpl() == null)
					{
						obtain2.readException();
						return;
					}
					Stub.getDefaultImpl().setHostapdoff();
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void setHostapdon() throws RemoteException {
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					// Same negated form as setEthon, but here the fallback returns nothing, so the
					// method simply returns after calling it.
					if (!mRemote.transact(TRANSACTION_setHostapdon, obtain, obtain2, 0) && getDefaultImpl() != null) {
						getDefaultImpl().setHostapdon();
						return;
					}
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void setIPaddress(final String s, final String s2, final String s3, final String s4, final String s5) throws RemoteException
			{
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					obtain.writeInterfaceToken(DESCRIPTOR);
					// The order of these writes is the contract with onTransact; swapping two of
					// them would swap, say, netmask and gateway on the server.
					obtain.writeString(s);
					obtain.writeString(s2);
					obtain.writeString(s3);
					obtain.writeString(s4);
					obtain.writeString(s5);
					if(mRemote.transact(TRANSACTION_setIPaddress, obtain, obtain2, 0) || Stub.getDefaultImpl() == null)
					{
						obtain2.readException();
						return;
					}
					Stub.getDefaultImpl().setIPaddress(s, s2, s3, s4, s5);
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void setLogo(String s) throws RemoteException {
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(s);
					if (!mRemote.transact(TRANSACTION_setLogo, obtain, obtain2, 0) && getDefaultImpl() != null) {
						getDefaultImpl().setLogo(s);
						return;
					}
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void setWifiEnabled(boolean b) throws RemoteException {
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeInt(b ? 1 : 0);
					if (!mRemote.transact(TRANSACTION_setWifiEnabled, obtain, obtain2, 0) && getDefaultImpl() != null) {
						getDefaultImpl().setWifiEnabled(b);
						return;
					}
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void shutdown(final boolean b, final String s, final boolean b2) throws RemoteException
			{
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try
				{
					obtain.writeInterfaceToken(DESCRIPTOR);
					// Written as int, String, int; the Stub reads them back in that order under
					// TRANSACTION_shutdown.
					obtain.writeInt(b ? 1 : 0);
					obtain.writeString(s);
					obtain.writeInt(b2 ? 1 : 0);
					if(mRemote.transact(TRANSACTION_shutdown, obtain, obtain2, 0) || Stub.getDefaultImpl() == null)
					{
						obtain2.readException();
						return;
					}
					Stub.getDefaultImpl().shutdown(b, s, b2);
				} finally
				{
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public void writeLed(int n, int n2) throws RemoteException {
				final Parcel obtain = Parcel.obtain();
				final Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeInt(n);
					obtain.writeInt(n2);
					// Uses the same fallback test as setLogo and setWifiEnabled, sending the led
					// first and the value second.
					if (!mRemote.transact(TRANSACTION_writeLed, obtain, obtain2, 0) && getDefaultImpl() != null) {
						getDefaultImpl().writeLed(n, n2);
						return;
					}
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}
		}
	}

	/**
	 * Do-nothing implementation: every void method ignores its arguments, setEthon answers false,
	 * and asBinder returns null, so it has no binder to send across processes. Being non-null, it
	 * can be passed to Stub.setDefaultImpl as the fallback.
	 */
	class Default implements IxtoolService
	{
		@Override
		public IBinder asBinder()
		{
			return null;
		}

		@Override
		public void closeLed(String s)
		{
		}

		@Override
		public void openLed(String s)
		{
		}

		@Override
		public void reboot(String s)
		{
		}

		@Override
		public void setDoIPaddress(String s, String s2, String s3, String s4)
		{
		}

		@Override
		public void setEspState(boolean b)
		{
		}

		@Override
		public void setEthState(boolean b)
		{
		}

		@Override
		public void setEthdhcp()
		{
		}

		@Override
		public boolean setEthon(String str)
		{
			return false;
		}

		@Override
		public void setHostapd(String str, String str2)
		{
		}

		@Override
		public void setHostapdoff()
		{
		}

		@Override
		public void setHostapdon()
		{
		}

		@Override
		public void setIPaddress(String s, String s2, String s3, String s4, String s5)
		{
		}

		@Override
		public void setLogo(String s)
		{
		}

		@Override
		public void setWifiEnabled(boolean b)
		{
		}

		@Override
		public void shutdown(boolean b, String s, boolean b2)
		{
		}

		@Override
		public void writeLed(int n, int n2)
		{
		}
	}

}
