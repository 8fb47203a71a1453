package com.torbedor.iReader.plugin.modules;

import com.torbedor.iReader.plugin.modules.driftbottle.DriftBottleConn;

/**
 * Hands the plugins the program's objects of its modules.
 */
public class Injection {

    private static final DriftBottleConn sDriftBottle = new DriftBottleConn();

    public static DriftBottleConn provideDriftBottle() {
        return sDriftBottle;
    }
}
