/*
 * Singleton wrapper around the "platForm" SharedPreferences file. The constructor opens the file
 * through the application instance, so callers need no Context. Every put uses one shared editor
 * and commits at once. Access methods are synchronized on the instance, so one write finishes
 * before the next read or write starts on that object.
 */
package app.file2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class PlatformPrefs {
    public static final String PREFS_NAME = "platForm";
    public SharedPreferences prefs;
    /**
     * Created once in openPrefs and reused by every put. Each put commits right away, so nothing
     * is left pending in it between calls.
     */
    public SharedPreferences.Editor editor;
    public static PlatformPrefs instance;

    public PlatformPrefs() {
        init(IreaderApplication.getInstance());
    }

    public static PlatformPrefs getInstance() {

        // Built lazily on first use from IreaderApplication.getInstance(), which must already
        // exist by then.
        if (instance == null) {

            synchronized (PlatformPrefs.class) {
                instance = new PlatformPrefs();
            }
        }
        return instance;
    }

    @SuppressLint("CommitPrefEdits")
    private void openPrefs(Context context) {
        // Guarded so that repeated init calls keep the first prefs and editor instead of replacing
        // them.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
            editor = prefs.edit();
        }

    }

    public synchronized void putInt(String id, int value) {
        editor.putInt(id, value);
        // commit writes to disk synchronously and blocks the caller. Its boolean result is
        // ignored.
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    public synchronized void clear() {
        // Uses a fresh editor rather than the shared one. This is fine because puts leave nothing
        // pending in the shared editor.
        prefs.edit().clear().commit();
    }

    public synchronized void putFloat(String id, float value) {
        editor.putFloat(id, value);
        editor.commit();
    }

    /**
     * Returns defValue when the key is missing. SharedPreferences throws ClassCastException if the
     * key holds another type.
     */
    public synchronized String getString(String id, String defValue) {
        return prefs.getString(id, defValue);
    }

    public synchronized boolean getBoolean(String id, boolean defValue) {
        return prefs.getBoolean(id, defValue);
    }

    public void init(Context context){
        openPrefs(context);
    }

    public synchronized void putBoolean(String id, boolean value) {

        editor.putBoolean(id, value);
        editor.commit();
    }
    public synchronized void putString(String id, String value) {

        editor.putString(id, value);
        editor.commit();
    }

    public synchronized float getFloat(String id, float defValue) {
        return prefs.getFloat(id, defValue);
    }


    public synchronized int getInt(String id, int defValue) {
        return prefs.getInt(id, defValue);
    }

    public synchronized void putLong(String id, long value) {

        editor.putLong(id, value);
        editor.commit();
    }

    public synchronized long getLong(String id, long defValue) {
        return prefs.getLong(id, defValue);
    }


}
