package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one proxy of each class. A proxy without a binder is bound as soon as its module is
 * registered with ModuleManager, so a module loaded later is used by the proxy handed out before.
 */
public class ProxyFactory {

    private static final ConcurrentHashMap<Class<?>, Proxy> sProxies = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Proxy> T createProxy(Class<T> proxyClass) {
        Proxy proxy = sProxies.get(proxyClass);
        if (proxy == null) {
            try {
                proxy = proxyClass.newInstance();
            } catch (Exception e) {
                LOG.e(e);
                return null;
            }
            sProxies.put(proxyClass, proxy);
        }
        if (!proxy.isBound()) {
            IModule module = ModuleManager.instance().getModule(proxy.getModuleId());
            if (module != null) {
                proxy.setBinder((IBinder) module.getBinder());
            }
        }
        return (T) proxy;
    }

    /**
     * Drops the proxy of proxyClass; the next createProxy makes and binds a new one.
     */
    public static synchronized void removeProxy(Class<? extends Proxy> proxyClass) {
        sProxies.remove(proxyClass);
    }
}
