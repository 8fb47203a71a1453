package com.torbedor.iReader.module.proxy;

import android.os.Bundle;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.IBinder;

/**
 * The program's side of a module: ProxyFactory gives it the binder of the module named by
 * getModuleId once that module is registered. Until then mBinder is null and each call answers
 * as if the module had nothing to give.
 */
public abstract class Proxy<T extends IBinder> implements IBinder {

    protected T mBinder;

    public abstract String getModuleId();

    public void setBinder(T binder) {
        mBinder = binder;
    }

    public boolean isBound() {
        return mBinder != null;
    }

    @Override
    public Bundle transact(Bundle data, Callback callback) {
        if (mBinder != null) {
            return mBinder.transact(data, callback);
        }
        return null;
    }

    @Override
    public Object transactObject(int what, Object data, Callback callback) {
        if (mBinder != null) {
            return mBinder.transactObject(what, data, callback);
        }
        return null;
    }
}
