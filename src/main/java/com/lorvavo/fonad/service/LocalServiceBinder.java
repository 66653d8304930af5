/*
 * Declares four registration callbacks, none taking arguments, as a binder interface. Stub is the
 * receiving side: a Binder that checks the interface token and sends each transaction code to the
 * matching method. asInterface gives callers the Stub itself when the binder lives in the same
 * process, or else a Proxy that turns each call into a transaction and waits for the reply. Both
 * sides must agree on the descriptor string and the transaction codes.
 */
package com.lorvavo.fonad.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LocalServiceBinder extends IInterface {
    void userNotRegistered() throws RemoteException;

    void userRegistered() throws RemoteException;

    void registerUser() throws RemoteException;

    void updateUserPreferences() throws RemoteException;

    abstract class Stub extends Binder implements LocalServiceBinder {
        /**
         * Each Proxy call writes this as the interface token, and each Stub case checks it with
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "com.lorvavo.fonad.service.LocalServiceBinder";


        /**
         * The codes are offsets 0 to 3 from FIRST_CALL_TRANSACTION and do not follow the method
         * order in the interface. A Proxy and Stub that disagree on a value reach the wrong method
         * or fall through to Binder.onTransact.
         */
        static final int TRANSACTION_userRegistered = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_userNotRegistered = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerUser = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_updateUserPreferences = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // attachInterface makes queryLocalInterface on this binder return this object for the
            // descriptor, which lets asInterface skip the Proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds one
         * implementing this interface, and a new Proxy otherwise.
         */
        public static LocalServiceBinder asInterface(final IBinder binder) {
            if (null == binder) {
                return null;
            }
            final IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((null != iInterface) && (iInterface instanceof LocalServiceBinder)) {
                return (LocalServiceBinder) iInterface;
            }
            return new Stub.Proxy(binder);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_userRegistered: {
                    data.enforceInterface(DESCRIPTOR);
                    this.userRegistered();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_userNotRegistered: {
                    data.enforceInterface(DESCRIPTOR);
                    this.userNotRegistered();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerUser: {
                    data.enforceInterface(DESCRIPTOR);
                    this.registerUser();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateUserPreferences: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateUserPreferences();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Used when the binder belongs to another process; each method sends one transaction with
         * no arguments beyond the token.
         */
        private static class Proxy implements LocalServiceBinder {
            private IBinder mRemote;

            Proxy(final IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return (mRemote);
            }

            /**
             * Not part of the interface; it only reports the descriptor.
             */
            public String getInterfaceDescriptor() {
                return (DESCRIPTOR);
            }

            @Override
            public void userRegistered() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_userRegistered, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void userNotRegistered() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_userNotRegistered, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerUser() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_registerUser, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateUserPreferences() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_updateUserPreferences, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
