/*
 * Offers network access as a module whose binder is an HttpRequestManager; attach and dettach do
 * nothing.
 */
package com.torbedor.iReader.module.driver.net;

import com.torbedor.iReader.module.idriver.IModule;

import zalverel.net3.HttpRequestManager;

import java.util.ArrayList;

public class NetModule implements IModule<HttpRequestManager> {

    @Override
    public HttpRequestManager getBinder() {
        // Every call creates a separate manager, so two callers never get the same instance.
        return new HttpRequestManager();
    }

    @Override
    public void attach() {

    }

    @Override
    public void dettach() {

    }

    @Override
    public ArrayList<String> dependency() {
        // Null, not an empty list, so iterate only after a check.
        return null;
    }

    @Override
    public String getEnterName(String path) {
        return null;
    }

}
