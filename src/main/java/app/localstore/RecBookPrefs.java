/*
 * Keeps a preference file for recommended-book data behind a shared instance that is created
 * lazily, and reads and writes typed values by key. The file is opened with the mode from
 * APP.getPreferenceMode() instead of a fixed private mode. The prefs and editor fields are set
 * together by whichever of init, ensureOpen or an accessor runs first, and they stay fixed
 * afterwards. Every setter commits synchronously through the single stored editor, and the
 * accessors are synchronized on the instance.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class RecBookPrefs {

    public static final String prefName = "com.torbedor.iReader.SharedPreferences.rec.book";
    public static RecBookPrefs instance;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits") private void openPrefs(Context context) {
        if (prefs == null) {
            // Both open paths use the same name and mode, so the file is opened the same way
            // whichever path runs first.
            prefs = context.getSharedPreferences(prefName, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    /**
     * Uses the instance from IreaderApplication.getInstance() as the Context whenever init has not
     * already opened the file.
     */
    @SuppressLint("CommitPrefEdits") private void openPrefs() {
        if (prefs == null) {
            prefs =
                IreaderApplication.getInstance().getSharedPreferences(prefName, APP.getPreferenceMode());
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
     * The constructor opens nothing; the file is first opened by init, ensureOpen or an accessor.
     */
    public static RecBookPrefs getInstance() {
        if (instance == null) {
            instance = new RecBookPrefs();
        }
        return instance;
    }

    /**
     * Returns null before the file has been opened, because it skips openPrefs.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public synchronized void putFloat(String key, float value) {
        openPrefs();
        editor.putFloat(key, value);
        // The editor is reused across calls, and each commit writes only the change made since the
        // previous commit.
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

    /**
     * Removing a missing key leaves the file unchanged.
     */
    public synchronized void remove(String key) {
        openPrefs();
        editor.remove(key);
        editor.commit();
    }

    public synchronized void clear() {
        openPrefs();
        // Erases every key in this preference file only.
        editor.clear();
        editor.commit();
    }
}
