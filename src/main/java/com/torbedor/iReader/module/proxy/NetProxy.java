package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.net.INetBinder;

/**
 * The proxy of the program's own net module (NetModule), and the cache modes its requests take.
 */
public class NetProxy extends Proxy<INetBinder> {

    public enum CacheMode {
        CACHE_THEN_NET,
        CACHE_ELSE_NET,
        CACHE_ONLE,
        NET_ONLY;

        /**
         * The request type the http channel takes for this mode; CACHE_THEN_NET gets 11.
         */
        public int getRequstType() {
            if (this == CACHE_ONLE) {
                return 1;
            } else if (this == CACHE_ELSE_NET) {
                return 13;
            } else if (this == NET_ONLY) {
                return 10;
            }
            return 11;
        }
    }

    @Override
    public String getModuleId() {
        return ModuleManager.MODULE_NET;
    }
}
