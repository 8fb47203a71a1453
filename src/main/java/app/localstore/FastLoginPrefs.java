/*
 * Holds boolean login flags in a preference file of their own, under the key constants declared
 * here. The single instance is created when the class loads, and the file is opened in the
 * constructor from the application context. Writes use apply, so they are saved in the background.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class FastLoginPrefs {
    public static final String PREF_NAME = "com.torbedor.iReader.SharedPreferences.fastLoginHelper";
    public static final String KEY_LOGIN ="login";
    public static final String KEY_FAST_LOGIN ="fast_login";
    public static final String KEY_THREE_LOGIN="three_login";

    /**
     * Created eagerly at class load, which needs the application instance to exist at that point.
     */
    public static final FastLoginPrefs instance =new FastLoginPrefs();
    public static FastLoginPrefs getInstance(){  return  instance; }

    public FastLoginPrefs(){
        init();
    }
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits")
    private void initPreferences() {
        if (preferences == null) {
            preferences = IreaderApplication.getInstance().getSharedPreferences(PREF_NAME, APP.getPreferenceMode());
            editor = preferences.edit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void initPreferencesWithContext(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(PREF_NAME, APP.getPreferenceMode());
            editor = preferences.edit();
        }
    }

    public void init() {
        initPreferences();
    }

    /**
     * Has no effect after construction, because the constructor has already set preferences and
     * initPreferencesWithContext only acts while it is null.
     */
    public void setContext(Context context) {
        initPreferencesWithContext(context);
    }
	/*------------------------------------------------------------------------------------*/

    public void putBoolean(String key, boolean value) {
        initPreferences();
        editor.putBoolean(key, value);
        // apply updates the in-memory map at once, so a following getBoolean sees the new value
        // even before the disk write finishes.
        editor.apply();
    }

    // ------------------------------------------------------------------------------

    public void clear() {
        // Removes every key in this file, not only the login keys. It skips initPreferences and
        // relies on the constructor having opened the editor.
        editor.clear().apply();
    }

    // -----------------------------------------------------------------------------------
    // get
    public boolean getBoolean(String key, boolean defValue) {
        initPreferences();
        return preferences.getBoolean(key, defValue);
    }
}
