/*
 * Keeps server-side settings in one SharedPreferences file, opened lazily from the application
 * through a shared instance with a single Editor. putString refuses new values once the file on
 * disk is larger than 2 KB. clearPrefs deletes the file and clears the values held in memory.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

public final class ServerPrefs {

    public static final String prefsFileName = "iReaderServer.xml";

    public static ServerPrefs instance;

    public SharedPreferences prefs;

    public SharedPreferences.Editor editor;

    public static ServerPrefs getInstance() {
        // The whole check runs under the class lock, so concurrent first calls create one
        // instance.
        synchronized (ServerPrefs.class) {
            if (instance == null) {
                instance = new ServerPrefs();
            }
        }
        return instance;
    }

    @SuppressLint("CommitPrefEdits")
    private void ensureInitialized() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance().getSharedPreferences(prefsFileName, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    public synchronized String getString(String key, String defValue) {
        ensureInitialized();
        return prefs.getString(key, defValue);
    }

    public synchronized boolean putString(String key, String value) {
        ensureInitialized();
        // The limit is 2 * 1024 = 2048 bytes and is checked before writing, so a single write can
        // push the file past it; every write after that returns false.
        if (FILE.getSize(PATH.getSharePrefsDir() + prefsFileName) > 2 * 1024) {
            return false;
        }
        editor.putString(key, value);
        editor.commit();
        return true;
    }

    /**
     * Does not open the file first. If prefs is still null the file is deleted anyway and the
     * exception from prefs is swallowed.
     */
    @SuppressLint("ApplySharedPref")
    public void clearPrefs() {
        try {
            FILE.delete(PATH.getSharePrefsDir() + prefsFileName);
            prefs.edit().clear().commit();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the file now instead of on the first read or write.
     */
    public void initialize() {
        ensureInitialized();
    }
}
