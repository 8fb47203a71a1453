// Stand-in for the HeyTap (OPPO) openid device-id service interface (com.heytap.openid),
// which no public registry serves. The stand-in does not speak the service's binder protocol, so
// a remote service's id is reported as not available (an empty string).
package com.heytap.openid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IOpenID extends IInterface {

    String getSerID(String packageName, String signature, String type);

    abstract class Stub extends Binder implements IOpenID {

        /**
         * Null for a null binder, the local object when the binder is one, and otherwise a proxy
         * that has no id to give.
         */
        public static IOpenID asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            if (obj instanceof IOpenID) {
                return (IOpenID) obj;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Proxy implements IOpenID {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public String getSerID(String packageName, String signature, String type) {
            return "";
        }
    }
}
