/*
 * Holds two registration flags in their own preferences file through one lazily created instance.
 * The file is opened on first use, either from the application object by any accessor or
 * ensureInitialized, or from a caller's context by init. Whichever runs first sets prefs and the
 * editor, and the other then does nothing. Each write commits before returning.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class TmpRegisterPrefs {
    /**
     * Key names used with getBoolean, putBoolean and removeKey.
     */
    public static final String KEY_FIX_REGISTER_TEMP = "isFixRegisterTemp";
    public static final String KEY_REGISTER_TEMP = "isRegisterTemp";
    public static final String PREF_NAME = "com.torbedor.iReader.SharedPreferences.tmpRegisterBook";
    public static TmpRegisterPrefs instance;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public static TmpRegisterPrefs getInstance() {
        if (instance == null) {
            instance = new TmpRegisterPrefs();
        }
        return instance;
    }

    @SuppressLint("CommitPrefEdits")
    private void initFromApp() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance().getSharedPreferences(PREF_NAME, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    /**
     * Public way to open the file from the application object ahead of any read or write.
     */
    public void ensureInitialized() {
        initFromApp();
    }

    @SuppressLint("CommitPrefEdits")
    private void initWith(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREF_NAME, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    public synchronized void putBoolean(String key, boolean value) {
        initFromApp();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        initFromApp();
        return prefs.getBoolean(key, defValue);
    }

    public synchronized void removeKey(String key) {
        initFromApp();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Returns null until the file has been opened by init, ensureInitialized or an accessor.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void init(Context context) {
        initWith(context);
    }
}
