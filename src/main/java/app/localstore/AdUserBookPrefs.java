/*
 * Keeps one named SharedPreferences file behind a shared instance that is created lazily, with
 * typed getters and setters. Every put or remove commits before it returns. The file and its
 * editor are opened on first use, either from the application object by any accessor or from a
 * caller's context through init. Whichever runs first wins, because both only assign when prefs is
 * still null. All writes share the one cached editor, and the read and write methods are
 * synchronized on the instance so their calls do not interleave.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class AdUserBookPrefs {


    /**
     * Created by the first call to getInstance and returned unchanged afterwards.
     */
    public static AdUserBookPrefs instance;
    public SharedPreferences prefs;
    /**
     * Obtained once from prefs and reused by every write; each write commits it straight away
     * rather than batching.
     */
    public SharedPreferences.Editor editor;
    public static final String PREF_NAME = "com.torbedor.iReader.SharedPreferences.ad.user_book";

    public static AdUserBookPrefs getInstance() {
        if (instance == null) {
            instance = new AdUserBookPrefs();
        }
        return instance;
    }

    /**
     * Opens the file through the application object the first time any accessor runs; once prefs
     * is set, later calls do nothing.
     */
    @SuppressLint("CommitPrefEdits")
    private void ensurePrefs() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance().getSharedPreferences(PREF_NAME, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    /**
     * Same as ensurePrefs but uses the caller's context; it has no effect if the file is already
     * open.
     */
    @SuppressLint("CommitPrefEdits")
    private void initWith(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREF_NAME, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    public synchronized void removeKey(String key) {
        ensurePrefs();
        editor.remove(key);
        editor.commit();
    }

    public synchronized void putInt(String key, int value) {
        ensurePrefs();
        editor.putInt(key, value);
        editor.commit();
    }

    public void init(Context context) {
        initWith(context);
    }

    public void preload() {
        ensurePrefs();
    }

    /**
     * Returns null until init, preload or any accessor has opened the file.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        ensurePrefs();
        prefs.getBoolean(key, defaultValue);
        return prefs.getBoolean(key, defaultValue);
    }

    public synchronized String getString(String key, String defaultValue) {
        ensurePrefs();
        return prefs.getString(key, defaultValue);
    }

    public synchronized void putBoolean(String key, boolean value) {
        ensurePrefs();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public synchronized float getFloat(String key, float defaultValue) {
        ensurePrefs();
        return prefs.getFloat(key, defaultValue);
    }

    public synchronized void putString(String key, String value) {
        ensurePrefs();
        editor.putString(key, value);
        editor.commit();
    }

    public synchronized int getInt(String key, int defaultValue) {
        ensurePrefs();
        return prefs.getInt(key, defaultValue);
    }


    public synchronized void putFloat(String key, float value) {
        ensurePrefs();
        editor.putFloat(key, value);
        editor.commit();
    }


    public synchronized void putLong(String key, long value) {
        ensurePrefs();
        editor.putLong(key, value);
        editor.commit();
    }


    public synchronized long getLong(String key, long defaultValue) {
        ensurePrefs();
        return prefs.getLong(key, defaultValue);
    }
}
