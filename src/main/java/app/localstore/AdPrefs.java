/*
 * Keeps one private SharedPreferences file behind a shared instance that is created on first use,
 * so callers read and write typed values by key without handling an editor. The prefs and editor
 * fields are set together by the first call to init, ensureOpen or any getter or setter, and after
 * that they never change. Call init first if a particular Context should open the file. Every
 * setter writes through the one stored editor and commits before it returns. The accessors are
 * synchronized on the instance, so edits from different threads do not interleave on that shared
 * editor.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.IreaderApplication;

public class AdPrefs {

    public static final String prefName = "com.torbedor.we.valueadded.ssp.ad.core";
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    public static AdPrefs instance;
    /**
     * Null until a file is opened; every accessor relies on this null check to open the file
     * lazily.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    /**
     * Acts only while prefs is null, so a later init with a different Context keeps the file
     * already opened.
     */
    @SuppressLint("CommitPrefEdits") private void openPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    @SuppressLint("CommitPrefEdits") private void openPrefs() {
        if (prefs == null) {
            prefs =
                IreaderApplication.getInstance().getSharedPreferences(prefName,
                    Context.MODE_PRIVATE);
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

    public static AdPrefs getInstance() {
        if (instance == null) {
            instance = new AdPrefs();
        }
        return instance;
    }

    /**
     * Does not call openPrefs, so this returns null if nothing has opened the file yet.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public synchronized void putFloat(String key, float value) {
        openPrefs();
        editor.putFloat(key, value);
        // commit writes to storage synchronously, so the value is persisted when putFloat returns.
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
        prefs.getBoolean(key, defValue);
        return prefs.getBoolean(key, defValue);
    }

    public synchronized void remove(String key) {
        openPrefs();
        // Removing a key that is not stored leaves the file unchanged; later getters then return
        // their default.
        editor.remove(key);
        editor.commit();
    }

    public synchronized void clear() {
        openPrefs();
        // Erases every key in this one preference file only.
        editor.clear();
        editor.commit();
    }
}
