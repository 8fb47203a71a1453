package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/**
 * The calls every module binder takes besides its own methods: a command in a bundle, or a
 * numbered command with an object. The answer comes back directly, or later through callback.
 */
public interface IBinder {

    Bundle transact(Bundle data, Callback callback);

    Object transactObject(int what, Object data, Callback callback);
}
