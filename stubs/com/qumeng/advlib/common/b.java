// Stand-in for the Qumeng ad SDK (com.qumeng.advlib), which no public registry serves.
// The registry that maps an SDK interface to the class the remote ad library implements it with.
// No remote library is loaded here, so no interface has an implementation.
package com.qumeng.advlib.common;

public class b {

    private static final b INSTANCE = new b();

    public static b c() {
        return INSTANCE;
    }

    /**
     * The implementing class of the given interface, or null when none is loaded.
     */
    public Class b(Class service) {
        return null;
    }
}
