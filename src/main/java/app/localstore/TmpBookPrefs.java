/*
 * Keeps a preference file for temporary book data behind a shared instance that is created lazily,
 * and reads and writes typed values by key. The file is opened with the mode from
 * APP.getPreferenceMode(). The prefs and editor fields are set together by whichever of init,
 * ensureOpen or an accessor runs first, and they do not change after that. Setters commit
 * synchronously through the single stored editor, and the accessors are synchronized on the
 * instance. Two key prefixes are exposed for callers that build read-time keys.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

/**
 * 存放一些零时性质的数据
 */
public class TmpBookPrefs {
    public static final String prefName = "com.torbedor.iReader.SharedPreferences.tmpBook";
    public static final String readTimePrefix = "readTime_";
    /**
     * Evaluates to "readTime_lastTime_", so every key built with this prefix also starts with
     * readTimePrefix, and a scan of keys by readTimePrefix matches both kinds.
     */
    public static final String lastReadTimePrefix = readTimePrefix + "lastTime_";
    public static TmpBookPrefs instance;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public static TmpBookPrefs getInstance() {
        if (instance == null) {
            instance = new TmpBookPrefs();
        }
        return instance;
    }

    /**
     * Acts only while prefs is null, so after init(Context) this no longer switches to the
     * application context.
     */
    @SuppressLint("CommitPrefEdits") private void openPrefs() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance()
                    .getSharedPreferences(prefName, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    @SuppressLint("CommitPrefEdits") private void openPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefName, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    /**
     * 用指定的Context初始化Preferences
     */
    public void init(Context context) {
        openPrefs(context);
    }

    /**
     * 确定Preferences已经初始化
     */
    public void ensureOpen() {
        openPrefs();
    }

    /**
     * Returns null until some call has opened the file.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public synchronized void putFloat(String key, float value) {
        openPrefs();
        editor.putFloat(key, value);
        // commit blocks until the change is written, so a read right after the put sees the new
        // value.
        editor.commit();
    }

    public synchronized float getFloat(String key, float defValue) {
        openPrefs();
        return prefs.getFloat(key, defValue);
    }

    public synchronized void putInt(String key, int value) {
        openPrefs();
        editor.putInt(key, value);
        editor.commit();
    }

    public synchronized int getInt(String key, int defValue) {
        openPrefs();
        return prefs.getInt(key, defValue);
    }

    public synchronized void putLong(String key, long value) {
        openPrefs();
        editor.putLong(key, value);
        editor.commit();
    }

    public synchronized long getLong(String key, long defValue) {
        openPrefs();
        return prefs.getLong(key, defValue);
    }

    public synchronized void putString(String key, String value) {
        openPrefs();
        editor.putString(key, value);
        editor.commit();
    }

    public synchronized String getString(String key, String defValue) {
        openPrefs();
        return prefs.getString(key, defValue);
    }

    public synchronized void putBoolean(String key, boolean value) {
        openPrefs();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        openPrefs();
        // Only the second lookup's result is returned.
        prefs.getBoolean(key, defValue);
        return prefs.getBoolean(key, defValue);
    }

    /**
     * This class has no clear; keys are removed one at a time.
     */
    public synchronized void remove(String key) {
        openPrefs();
        editor.remove(key);
        editor.commit();
    }
}
