/*
 * Ties the main screen logic to the module system through a MainBinder; its hooks are empty and
 * its lookups return null.
 */
package com.torbedor.iReader.module.driver.main;

import com.torbedor.iReader.module.idriver.IModule;

import zalverel.main.MainBinder;

import java.util.ArrayList;

public class MainModule implements IModule<MainBinder> {

    @Override
    public MainBinder getBinder() {
        // A fresh MainBinder is built on every request.
        return new MainBinder();
    }

    @Override
    public void attach() {

    }

    @Override
    public void dettach() {

    }

    @Override
    public ArrayList<String> dependency() {
        return null;
    }

    @Override
    public String getEnterName(String path) {
        // Null comes back for every path.
        return null;
    }


}
