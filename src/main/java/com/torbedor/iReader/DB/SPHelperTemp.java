package com.torbedor.iReader.DB;

/**
 * Passing state (flags, times, counts) kept in SharedPreferences, apart from the settings in
 * SPHelper: get by key with a default, set by key.
 */
public class SPHelperTemp extends SPHelper {

    public static final String PREF_NAME = "com.torbedor.iReader.SharedPreferences.temp";

    public static volatile SPHelperTemp instance;

    public static SPHelperTemp getInstance() {
        if (instance == null) {
            synchronized (SPHelperTemp.class) {
                if (instance == null) {
                    instance = new SPHelperTemp();
                }
            }
        }
        return instance;
    }

    @Override
    protected String prefName() {
        return PREF_NAME;
    }

    /**
     * Same as setFloat; callers know it by this name too.
     */
    public void seFloat(String key, float value) {
        setFloat(key, value);
    }
}
