// Stand-in for the Lenovo (zui) device-id service interface (com.zui.deviceidservice),
// which no public registry serves. The stand-in does not speak the service's binder protocol, so
// a remote service's id is reported as not available (an empty string).
package com.zui.deviceidservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceidInterface extends IInterface {

    String getOAID() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceidInterface {

        /**
         * Null for a null binder, the local object when the binder is one, and otherwise a proxy
         * that has no id to give.
         */
        public static IDeviceidInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            if (obj instanceof IDeviceidInterface) {
                return (IDeviceidInterface) obj;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Proxy implements IDeviceidInterface {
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
