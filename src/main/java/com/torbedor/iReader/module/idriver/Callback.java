package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/**
 * Answer of a module to a transact call; the bundle carries the result, args any extra objects.
 */
public interface Callback {

    void onReply(Bundle bundle, Object... args);
}
