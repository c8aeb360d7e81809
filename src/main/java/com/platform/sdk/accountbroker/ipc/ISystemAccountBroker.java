/*
 * Defines a blocking binder protocol for an account-session broker with four calls: protocol
 * version, availability, a request/response exchange and a session status lookup. Callers turn an
 * IBinder into the interface through Stub.asInterface, which returns the in-process object
 * directly or wraps a remote binder in Proxy. Proxy marshals each call into a Parcel headed by the
 * interface token, transacts with a fixed code and unmarshals the reply, while Stub.onTransact
 * does the mirror-image reading on the receiving side and dispatches to the abstract methods. Both
 * sides share the transaction codes, the descriptor and the null-marker encoding in _Parcel, so a
 * change to any of them must be made on both sides together. Default answers every call with zero,
 * false or null.
 */
package com.platform.sdk.accountbroker.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Internal synchronous account-session IPC interface.
 *
 * <p>All calls are blocking binder transactions; transport death surfaces as
 * {@link android.os.RemoteException} on the call itself.</p>
 */
public interface ISystemAccountBroker extends IInterface {

    /**
     * Proxy writes this descriptor as the interface token and onTransact checks it, and
     * asInterface also uses it as the key for queryLocalInterface, so it must be identical in
     * every process that speaks this protocol.
     */
    String DESCRIPTOR = "com.platform.sdk.accountbroker.ipc.ISystemAccountBroker";

    /** Protocol version reported by the broker. */
    int getProtocolVersion() throws RemoteException;

    /** Availability of the broker implementation. */
    boolean isAvailable() throws RemoteException;

    /** Session exchange. */
    AccountBrokerResponseParcel exchange(AccountBrokerRequestParcel request)
            throws RemoteException;

    /** Read-only session status query returning an integer status code. */
    int getSessionStatus(AccountSessionReferenceParcel reference) throws RemoteException;

    /** Local Binder implementation. */
    abstract class Stub extends Binder implements ISystemAccountBroker {

        /**
         * Transaction codes are consecutive offsets from FIRST_CALL_TRANSACTION, and Proxy and
         * onTransact match calls by these numbers alone. Reordering or renumbering them breaks
         * compatibility with a peer built against the old values.
         */
        static final int TRANSACTION_getProtocolVersion =
                IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isAvailable =
                IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_exchange =
                IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getSessionStatus =
                IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is
            // how asInterface skips marshalling for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISystemAccountBroker asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder owned by a local Stub yields that Stub itself, so calls become direct Java
            // calls. Any other binder is wrapped in a new Proxy on each call to asInterface.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local != null && local instanceof ISystemAccountBroker) {
                return (ISystemAccountBroker) local;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only codes in the user call range carry the interface token, so framework codes such
            // as INTERFACE_TRANSACTION are handled without enforcing it.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_getProtocolVersion: {
                int v = getProtocolVersion();
                reply.writeNoException();
                reply.writeInt(v);
                return true;
            }
            case TRANSACTION_isAvailable: {
                boolean v = isAvailable();
                reply.writeNoException();
                // Booleans travel as an int: 1 for true and 0 for false. Proxy.isAvailable decodes
                // any nonzero value as true.
                reply.writeInt(v ? 1 : 0);
                return true;
            }
            case TRANSACTION_exchange: {
                // The request arrives with the presence marker written by _Parcel, so a null
                // request sent by the caller reaches exchange as null.
                AccountBrokerRequestParcel req = _Parcel.readTypedObject(
                        data, AccountBrokerRequestParcel.CREATOR);
                AccountBrokerResponseParcel out = exchange(req);
                reply.writeNoException();
                // The response is flagged as a return value, while Proxy writes requests with
                // flags 0. A null response is written as the 0 marker alone.
                _Parcel.writeTypedObject(reply, out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_getSessionStatus: {
                AccountSessionReferenceParcel ref = _Parcel.readTypedObject(
                        data, AccountSessionReferenceParcel.CREATOR);
                int v = getSessionStatus(ref);
                reply.writeNoException();
                reply.writeInt(v);
                return true;
            }
            default:
                // Codes outside this switch are left to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Forwards each call over the remote binder. */
        private static class Proxy implements ISystemAccountBroker {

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
            public int getProtocolVersion() throws RemoteException {
                // Every proxy call obtains a request parcel and a reply parcel and recycles both
                // in finally, whether the transaction returns or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come before any argument because onTransact enforces it
                    // before it reads anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way transaction, so the calling thread blocks until
                    // the remote side has written its reply.
                    mRemote.transact(TRANSACTION_getProtocolVersion, _data,
                            _reply, 0);
                    // readException has to run before the result is read. It consumes the header
                    // that writeNoException put first in the reply, or rethrows an exception the
                    // remote side reported there.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isAvailable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isAvailable, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public AccountBrokerResponseParcel exchange(
                    AccountBrokerRequestParcel request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, request, 0);
                    mRemote.transact(TRANSACTION_exchange, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply,
                            AccountBrokerResponseParcel.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getSessionStatus(AccountSessionReferenceParcel ref)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, ref, 0);
                    mRemote.transact(TRANSACTION_getSessionStatus, _data,
                            _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /** Null-aware typed-object parcel helpers. */
    class _Parcel {

        /**
         * The int marker is read first. A value of 0 means null and nothing else follows; any
         * other value means the object body follows and the creator builds it.
         */
        private static <T> T readTypedObject(
                Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(
                Parcel parcel, T value, int callFlags) {
            // The layout is 1 followed by the object, or 0 alone for null. readTypedObject depends
            // on exactly this layout; for example, a null request costs one int in the parcel.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, callFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Default implementation: reports unavailable and carries no state.
     */
    class Default implements ISystemAccountBroker {
        @Override
        public int getProtocolVersion() throws RemoteException {
            return 0;
        }

        @Override
        public boolean isAvailable() throws RemoteException {
            return false;
        }

        @Override
        public AccountBrokerResponseParcel exchange(
                AccountBrokerRequestParcel request) throws RemoteException {
            return null;
        }

        @Override
        public int getSessionStatus(AccountSessionReferenceParcel ref)
                throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            // No binder backs this implementation, so asBinder has nothing to return.
            return null;
        }
    }
}
