package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/**
 * A group of settings kept in one SharedPreferences file: each change is written at once.
 */
public abstract class Config_Base {

    public SharedPreferences mPrefs;

    public Config_Base(String prefName) {
        mPrefs = APP.getAppContext().getSharedPreferences(prefName, APP.getPreferenceMode());
    }

    /**
     * Reads every field from the file, with its default where the file has none.
     */
    public abstract void load();

    /**
     * Back to the defaults: the file is emptied and read again.
     */
    public void reset() {
        mPrefs.edit().clear().apply();
        load();
    }

    public void save(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void save(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void save(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void save(String key, float value) {
        mPrefs.edit().putFloat(key, value).apply();
    }

    public void save(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
