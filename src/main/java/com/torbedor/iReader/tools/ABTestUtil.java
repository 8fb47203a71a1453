package com.torbedor.iReader.tools;

import com.sensorsdata.abtest.SensorsABTest;

/**
 * A/B test switches, read from the experiment results cached by the analytics SDK.
 */
public class ABTestUtil {

    public static final String KEY_LISTEN_AND_READ = "listen_and_read";
    public static final String KEY_LISTEN_MENU = "listen_menu";

    /**
     * Group E: listening while reading, with its float window, is offered.
     */
    public static boolean E() {
        return fetch(KEY_LISTEN_AND_READ, false);
    }

    public static boolean isListenMenuEnabled() {
        return fetch(KEY_LISTEN_MENU, true);
    }

    private static boolean fetch(String key, boolean def) {
        try {
            Boolean value = SensorsABTest.shareInstance().fetchCacheABTest(key, def);
            return value == null ? def : value;
        } catch (Throwable e) {
            LOG.e(e);
            return def;
        }
    }
}
