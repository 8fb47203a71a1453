package com.torbedor.iReader.module.idriver;

import java.util.ArrayList;

/**
 * A module of the program: hands out its binder and names the entry class of a page.
 */
public interface IModule<T> {

    T getBinder();

    /**
     * Called when the module is registered with ModuleManager.
     */
    void attach();

    /**
     * Called when the module is removed from ModuleManager.
     */
    void dettach();

    /**
     * Ids of the modules this one needs, or null.
     */
    ArrayList<String> dependency();

    /**
     * Class name of the page named path, or null when the module has none.
     */
    String getEnterName(String path);
}
