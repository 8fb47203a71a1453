package com.torbedor.iReader.module;

import com.torbedor.iReader.module.driver.account.AccountModule;
import com.torbedor.iReader.module.driver.main.MainModule;
import com.torbedor.iReader.module.driver.net.NetModule;
import com.torbedor.iReader.module.idriver.IModule;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The modules of the program by id: its own account, net and main modules, and those that
 * plugins bring when PluginManager loads them (registered under the plugin id).
 */
public class ModuleManager {

    public static final String MODULE_ACCOUNT = "account";
    public static final String MODULE_NET = "net";
    public static final String MODULE_MAIN = "main";

    private static final ModuleManager sInstance = new ModuleManager();

    private final ConcurrentHashMap<String, IModule> mModules = new ConcurrentHashMap<>();

    private ModuleManager() {
        register(MODULE_ACCOUNT, new AccountModule());
        register(MODULE_NET, new NetModule());
        register(MODULE_MAIN, new MainModule());
    }

    public static ModuleManager instance() {
        return sInstance;
    }

    /**
     * Registers module under id, replacing (and detaching) one registered before.
     */
    public void register(String id, IModule module) {
        IModule old = mModules.put(id, module);
        if (old != null && old != module) {
            old.dettach();
        }
        module.attach();
    }

    public void unregister(String id) {
        IModule old = mModules.remove(id);
        if (old != null) {
            old.dettach();
        }
    }

    public boolean isModule(String id) {
        return id != null && mModules.containsKey(id);
    }

    public IModule getModule(String id) {
        return id == null ? null : mModules.get(id);
    }
}
