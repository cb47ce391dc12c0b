/*
 * Defines a two-method callback and carries it across Binder. The observer's process creates a
 * Stub, and the service reaches it through Proxy, as setObserver on the service does.
 * Stub.asInterface returns the local object in the same process and otherwise a Proxy. Proxy packs
 * each call's arguments into a Parcel after the interface token and sends the transaction code.
 * Stub.onTransact checks the token and unpacks the arguments in the same order before calling the
 * method.
 */
package com.weldedor.nanovisor.acceleration;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Observer/callback interface that could be registered on acceleration service.
 *
 */
public interface IAccelerationServiceObserver extends IInterface {

	/**
	 * connectivity state change.
	 * @param noConnectivity true if device is offline
	 * @param mobile true if connected to mobile network
	 * @param wifi true if connected to Wifi network
	 */
	void onConnectivityChanged(boolean noConnectivity, boolean mobile, boolean wifi) throws RemoteException;

	/**
	 * Called when proxy is successfully started or stopped, knowing destination
	 * host and/or port.
	 */
	void onAccelerationStateChanged(AccelerationState state, String message)
		throws RemoteException;


	/**
	 * Binder-side stub; Proxy forwards calls to a remote binder.
	 */
	public static abstract class Stub extends Binder implements IAccelerationServiceObserver {
		private static final String DESCRIPTOR = "com.weldedor.nanovisor.acceleration.IAccelerationServiceObserver";
		/**
		 * These codes must match between Proxy and onTransact. They may repeat the service's
		 * numbers because each interface is told apart by its own descriptor.
		 */
		static final int TRANSACTION_onConnectivityChanged = 1;
		static final int TRANSACTION_onAccelerationStateChanged = 2;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IAccelerationServiceObserver asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin != null && iin instanceof IAccelerationServiceObserver) ? ((IAccelerationServiceObserver) iin)
				: new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onConnectivityChanged: {
				data.enforceInterface(DESCRIPTOR);
				// Each boolean travels as an int and is read in the order Proxy writes them:
				// noConnectivity, mobile, then wifi. Any nonzero value means true.
				boolean noConnectivity = data.readInt() != 0;
				boolean mobile = data.readInt() != 0;
				boolean wifi = data.readInt() != 0;
				onConnectivityChanged(noConnectivity, mobile, wifi);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onAccelerationStateChanged: {
				data.enforceInterface(DESCRIPTOR);
				AccelerationState state = null;
				// A 1 prefix means a state object follows, while 0 passes null to the method. The
				// message is read after the state, so the order must match Proxy.
				if (data.readInt() != 0) {
					state = AccelerationState.CREATOR.createFromParcel(data);
				}
				String message = data.readString();
				onAccelerationStateChanged(state, message);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IAccelerationServiceObserver {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onConnectivityChanged(boolean noConnectivity, boolean mobile, boolean wifi)
				throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(noConnectivity ? 1 : 0);
					_data.writeInt(mobile ? 1 : 0);
					_data.writeInt(wifi ? 1 : 0);
					// Flags 0 makes this a two-way call, so the caller blocks until the observer's
					// method returns and its reply is read.
					mRemote.transact(Stub.TRANSACTION_onConnectivityChanged,
						_data, _reply, 0);
					_reply.readException();
				} finally {
					// Parcels are recycled in finally, so they are released even if transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onAccelerationStateChanged(AccelerationState state, String message) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (state != null) {
						_data.writeInt(1);
						// The state is written with flags 0 because it is an argument here,
						// whereas the service Stub passes PARCELABLE_WRITE_RETURN_VALUE when the
						// state is a return value.
						state.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// A null message is written as a null string, and readString gives back null
					// on the receiving side.
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_onAccelerationStateChanged,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
