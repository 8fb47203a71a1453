// Stand-in for the Freeme (creator) device-id service interface (com.android.creator),
// which no public registry serves. The stand-in does not speak the service's binder protocol, so
// a remote service's id is reported as not available (an empty string).
package com.android.creator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IdsSupplier extends IInterface {

    String getOAID() throws RemoteException;

    abstract class Stub extends Binder implements IdsSupplier {

        /**
         * Null for a null binder, the local object when the binder is one, and otherwise a proxy
         * that has no id to give.
         */
        public static IdsSupplier asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            if (obj instanceof IdsSupplier) {
                return (IdsSupplier) obj;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Proxy implements IdsSupplier {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public String getOAID() {
            return "";
        }
    }
}
