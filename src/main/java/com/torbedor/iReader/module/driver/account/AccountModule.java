/*
 * Connects the account feature to the module system by returning an AccountBinder as its binder.
 */
package com.torbedor.iReader.module.driver.account;

import com.torbedor.iReader.module.idriver.IModule;

import app.account.AccountBinder;

import java.util.ArrayList;

public class AccountModule implements IModule<AccountBinder> {

    @Override
    public AccountBinder getBinder() {
        // Each call builds a new binder instead of reusing one.
        return new AccountBinder();
    }

    @Override
    public void attach() {

    }

    @Override
    public void dettach() {

    }

    @Override
    public ArrayList<String> dependency() {
        // Yields null, not an empty list, so callers must null-check.
        return null;
    }

    @Override
    public String getEnterName(String path) {
        return null;
    }
}
