/*
 * Keeps a common SharedPreferences file behind a shared instance that is created when the class
 * loads, and reads and writes typed values by key. The constructor opens the file at once through
 * PluginRely.getAppContext(). Because of that, init(Context) on the shared instance finds prefs
 * already set and changes nothing. Setters commit synchronously through the single stored editor,
 * and all accessors are synchronized on the instance. putString is the only setter that catches
 * exceptions thrown by commit, and putStringSet has no matching getter.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.plugin.PluginRely;

import java.util.Set;

public class PluginPrefs {
    public static final String prefName = "com.torbedor.iReader.SharedPreferences.commonPlugin";
    /**
     * Built during class loading, so PluginRely.getAppContext() must already return a usable
     * context by the time the class is first touched.
     */
    public static PluginPrefs instance = new PluginPrefs();
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public static PluginPrefs getInstance() {
        return instance;
    }

    @SuppressLint("CommitPrefEdits") private void openPrefs() {
        if (prefs == null) {
            prefs = PluginRely.getAppContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    @SuppressLint("CommitPrefEdits") private void openPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    /**
     * Another instance built here opens the same named file; getSharedPreferences returns the
     * process-wide object for that name, but each instance has its own editor and its own lock.
     */
    public PluginPrefs() {
        ensureOpen();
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
     * Not null after construction, because the constructor has already opened the file.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public synchronized void putFloat(String key, float value) {
        openPrefs();
        editor.putFloat(key, value);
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
        try {
            editor.commit();
        } catch (Exception e) {
            // a failed commit is ignored
        }
    }

    public synchronized String getString(String key, String defValue) {
        openPrefs();
        return prefs.getString(key, defValue);
    }

    /**
     * Read the stored set back through getPrefs().getStringSet, since this class offers no getter
     * for it.
     */
    public synchronized void putStringSet(String key, Set<String> value) {
        openPrefs();
        editor.putStringSet(key, value);
        editor.commit();
    }

    public synchronized void putBoolean(String key, boolean value) {
        openPrefs();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        openPrefs();
        // The first call's result is not used; the second call produces the returned value.
        prefs.getBoolean(key, defValue);
        return prefs.getBoolean(key, defValue);
    }
}
