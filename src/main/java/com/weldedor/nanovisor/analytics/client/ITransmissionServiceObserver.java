/*
 * Defines a Binder interface with one call, deviceIpAddressChanged, that passes a string across
 * processes. Stub is the receiving side: onTransact checks the interface token, reads the string
 * and calls the implementation. Proxy is the sending side: it writes the token and string into a
 * Parcel, transacts with the same code and waits for the reply.
 */
package com.weldedor.nanovisor.analytics.client;

public interface ITransmissionServiceObserver extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver
	{
		/**
		 * Sent as the interface token and checked by enforceInterface, so both sides must use the
		 * same string.
		 */
		private static final java.lang.String DESCRIPTOR = "com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver interface,
		 * generating a proxy if needed.
		 */
		public static com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// Finds this object only when it lives in the calling process, so same-process calls
			// skip marshalling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver))) {
				return ((com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver)iin);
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
					// Answers the interface query with the descriptor.
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_deviceIpAddressChanged:
				{
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					// Reads mirror the Proxy's writes in order: token first, then the string.
					_arg0 = data.readString();
					this.deviceIpAddressChanged(_arg0);
					// Marks success, so the Proxy's readException returns normally.
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver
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
			@Override public void deviceIpAddressChanged(java.lang.String ipAddress) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(ipAddress);
					// Flags of 0 make the call wait for the reply.
					mRemote.transact(Stub.TRANSACTION_deviceIpAddressChanged, _data, _reply, 0);
					// Rethrows any exception the receiving side wrote into the reply.
					_reply.readException();
				}
				finally {
					// Both parcels come from the pool through obtain and are recycled even if
					// transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		/**
		 * Stub and Proxy must agree on this code for the single method.
		 */
		static final int TRANSACTION_deviceIpAddressChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}
	public void deviceIpAddressChanged(java.lang.String ipAddress) throws android.os.RemoteException;
}
