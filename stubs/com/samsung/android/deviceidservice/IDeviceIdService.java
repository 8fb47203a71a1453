// Stand-in for the Samsung device-id service interface (com.samsung.android.deviceidservice),
// which no public registry serves. The stand-in does not speak the service's binder protocol, so
// a remote service's id is reported as not available (an empty string).
package com.samsung.android.deviceidservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceIdService extends IInterface {

    String getOAID() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceIdService {

        /**
         * Null for a null binder, the local object when the binder is one, and otherwise a proxy
         * that has no id to give.
         */
        public static IDeviceIdService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            if (obj instanceof IDeviceIdService) {
                return (IDeviceIdService) obj;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Proxy implements IDeviceIdService {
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
