/*
 * Holds fixed feature settings in a static Bundle filled once at class load; the getters read it,
 * so absent keys give false, 0 or null.
 */
package com.torbedor.iReader.app;

import android.os.Bundle;

import java.io.Serializable;

public class Switchs {

    /**
     * Public and mutable, so entries added or changed elsewhere are returned by the getters.
     */
    public static Bundle settings;
    static {
        settings = new Bundle();
        settings.putBoolean("enable_my_e_book", true) ;
        settings.putInt("api_version", 750) ;
    }

    public static boolean getBoolean(String key) {
        return settings.getBoolean(key) ;
    }

    public static int getInt(String key) {
        return settings.getInt(key) ;
    }

    public static Serializable getSerializable(String key) {
        return settings.getSerializable(key) ;
    }

    public static String getString(String key) {
        return settings.getString(key) ;
    }
}
