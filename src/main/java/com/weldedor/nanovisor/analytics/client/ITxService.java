/*
 * Defines a Binder interface whose one call, setObserver, hands the service an
 * ITransmissionServiceObserver to call back later. Proxy writes the observer's binder into a
 * Parcel and transacts, waiting for the reply. Stub.onTransact reads that binder and turns it back
 * into an observer through ITransmissionServiceObserver.Stub.asInterface, so the service can call
 * deviceIpAddressChanged on it across processes. asInterface returns the local object when both
 * sides share a process and a Proxy otherwise.
 */
package com.weldedor.nanovisor.analytics.client;

public interface ITxService extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.weldedor.nanovisor.analytics.client.ITxService
	{
		/**
		 * Written as the interface token by Proxy and checked by enforceInterface in onTransact.
		 */
		private static final java.lang.String DESCRIPTOR = "com.weldedor.nanovisor.analytics.client.ITxService";

		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an com.weldedor.nanovisor.analytics.client.ITxService interface,
		 * generating a proxy if needed.
		 */
		public static com.weldedor.nanovisor.analytics.client.ITxService asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// Returns non-null only when the service lives in the calling process.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof com.weldedor.nanovisor.analytics.client.ITxService))) {
				return ((com.weldedor.nanovisor.analytics.client.ITxService)iin);
			}
			return new Proxy(obj);
		}
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_setObserver:
				{
					data.enforceInterface(DESCRIPTOR);
					com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver _arg0;
					// Gives a Proxy to the caller's observer, or null when a null binder was sent.
					_arg0 = com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver.Stub.asInterface(data.readStrongBinder());
					this.setObserver(_arg0);
					// Marks success, so the Proxy's readException returns normally.
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements com.weldedor.nanovisor.analytics.client.ITxService
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			@Override public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			@Override public void setObserver(com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver observer) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null observer is sent as a null binder and reaches the service as null.
					_data.writeStrongBinder((((observer!=null))?(observer.asBinder()):(null)));
					// Flags of 0 block until the service has run onTransact and replied.
					mRemote.transact(Stub.TRANSACTION_setObserver, _data, _reply, 0);
					// Rethrows any exception the service side wrote into the reply.
					_reply.readException();
				}
				finally {
					// Both parcels are recycled even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		/**
		 * Same number as deviceIpAddressChanged's code, with no clash, since each Binder
		 * dispatches only its own codes.
		 */
		static final int TRANSACTION_setObserver = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}
	public void setObserver(com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver observer) throws android.os.RemoteException;
}
