/*
 * Base for modules tied to a binder type: it keeps the name given at construction and gives attach
 * and dettach empty default bodies.
 */
package com.torbedor.iReader.module.driver;

import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.IModule;

public abstract class AbsModule<T extends IBinder> implements IModule<T> {

    /**
     * Every instance starts with this label, but the field is public and can be overwritten.
     */
    public String type = "Module";
    public String moduleName;

    public AbsModule(String name) {
        this.moduleName = name;
    }

    @Override
    public void attach() {

    }

    @Override
    public void dettach() {

    }

}
