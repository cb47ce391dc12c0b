/*
 * Defines the acceleration service's four calls and carries them across Binder. Stub.asInterface
 * turns an IBinder into this interface: it returns the local object when the binder lives in the
 * same process, and otherwise wraps the binder in Proxy. Proxy writes the interface token and any
 * arguments into a Parcel, sends the call's transaction code, and reads back an exception marker
 * and then the result. Stub.onTransact checks the token, calls the matching method and writes the
 * reply in that same order, so both sides must keep codes and field order in step.
 */
package com.weldedor.nanovisor.acceleration;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Public API of Acceleration Service that could be exposed on Binder.
 *
 */
public interface IAccelerationService extends IInterface {

	void setObserver(IAccelerationServiceObserver obs) throws RemoteException;

	boolean isDprEnabled() throws RemoteException;

	AccelerationState getClientState() throws RemoteException;

	int getClientProxyPort() throws RemoteException;

	/**
	 * Binder-side stub; Proxy forwards calls to a remote binder.
	 */
	abstract class Stub extends Binder implements IAccelerationService {
		private static final String DESCRIPTOR = "com.weldedor.nanovisor.acceleration.IAccelerationService";
		/**
		 * These codes identify each method on the wire, so Proxy and onTransact must use the same
		 * number for the same call.
		 */
		static final int TRANSACTION_setObserver = 1;
		static final int TRANSACTION_isDprEnabled = 2;
		static final int TRANSACTION_getClientState = 3;
		static final int TRANSACTION_getClientProxyPort = 4;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IAccelerationService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			// queryLocalInterface finds the attached object only in the process that created this
			// Stub, so local callers skip marshalling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin != null && iin instanceof IAccelerationService) ? ((IAccelerationService) iin)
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
				// INTERFACE_TRANSACTION is the framework's descriptor query and is answered
				// without a token check.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_setObserver: {
					// enforceInterface rejects a parcel whose leading token is not DESCRIPTOR, so
					// a call meant for another interface never reaches the method.
					data.enforceInterface(DESCRIPTOR);
					// The observer arrives as a raw binder and is wrapped again through the
					// observer Stub; a null binder yields a null observer.
					IAccelerationServiceObserver obs = IAccelerationServiceObserver.Stub.asInterface(data.readStrongBinder());
					setObserver(obs);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isDprEnabled: {
					data.enforceInterface(DESCRIPTOR);
					boolean enabled = isDprEnabled();
					reply.writeNoException();
					reply.writeInt(enabled ? 1 : 0);
					return true;
				}
				case TRANSACTION_getClientState: {
					data.enforceInterface(DESCRIPTOR);
					AccelerationState state = getClientState();
					reply.writeNoException();
					// A leading 1 or 0 marks whether a state object follows, which lets Proxy give
					// back null when the service returned null.
					if (state != null) {
						reply.writeInt(1);
						state.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_getClientProxyPort: {
					data.enforceInterface(DESCRIPTOR);
					int port = getClientProxyPort();
					reply.writeNoException();
					reply.writeInt(port);
					return true;
				}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IAccelerationService {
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
			public void setObserver(IAccelerationServiceObserver obs) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null observer is sent as a null binder and comes out as null on the other
					// side.
					_data.writeStrongBinder(obs != null ? obs.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_setObserver, _data, _reply, 0);
					// readException rethrows any exception the service reported, before any result
					// field is read.
					_reply.readException();
				} finally {
					// Both parcels are recycled in finally, so they are released even when
					// transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isDprEnabled() throws RemoteException {
				boolean enabled = false;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isDprEnabled, _data, _reply, 0);
					_reply.readException();
					// Any nonzero int counts as true, which matches the 1 or 0 that onTransact
					// writes.
					enabled = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return enabled;
			}

			@Override
			public AccelerationState getClientState() throws RemoteException {
				AccelerationState state = null;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getClientState, _data, _reply, 0);
					_reply.readException();
					// Zero means the service returned null, so no state is unparcelled and null is
					// returned.
					if (_reply.readInt() != 0) {
						state = AccelerationState.CREATOR.createFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return state;
			}

			@Override
			public int getClientProxyPort() throws RemoteException {
				int port = -1;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getClientProxyPort, _data, _reply, 0);
					_reply.readException();
					port = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return port;
			}
		}
	}
}
