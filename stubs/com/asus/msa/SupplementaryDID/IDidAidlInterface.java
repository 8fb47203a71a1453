// Stand-in for the ASUS device-id service interface (com.asus.msa.SupplementaryDID),
// which no public registry serves. The stand-in does not speak the service's binder protocol, so
// a remote service's id is reported as not available (an empty string).
package com.asus.msa.SupplementaryDID;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDidAidlInterface extends IInterface {

    String getOAID() throws RemoteException;

    abstract class Stub extends Binder implements IDidAidlInterface {

        /**
         * Null for a null binder, the local object when the binder is one, and otherwise a proxy
         * that has no id to give.
         */
        public static IDidAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            if (obj instanceof IDidAidlInterface) {
                return (IDidAidlInterface) obj;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Proxy implements IDidAidlInterface {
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
