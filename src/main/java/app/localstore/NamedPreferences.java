/*
 * Wraps one SharedPreferences file whose name and context are given per object, not as a
 * singleton. The file is opened lazily on the first put or get, and one editor is cached for all
 * writes. The typed puts commit right away. putStringFluent only stages a change, and commit()
 * saves it later.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

public class NamedPreferences {

    public Context mContext;
    public String preferenceName;

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    /**
     * Only stores the context and name. No file is opened until the first put or get.
     */
    public NamedPreferences(Context mContext,String preName){
        this.mContext = mContext;
        this.preferenceName = preName;
    }

    /**
     * Runs on the first access only. Every later call sees preferences set and returns at once.
     */
    @SuppressLint("CommitPrefEdits")
    private void initPreferences() {
        if (preferences == null) {
            preferences = mContext.getSharedPreferences(preferenceName,APP.getPreferenceMode());
            editor = preferences.edit();
        }
    }

    // put
    public synchronized void putBoolean(String key, boolean value) {
        initPreferences();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public synchronized void putInt(String key, int value) {
        initPreferences();
        editor.putInt(key, value);
        editor.commit();
    }

    public synchronized void putLong(String key, long value) {
        initPreferences();
        editor.putLong(key, value);
        editor.commit();
    }

    public synchronized void putFloat(String key, float value){
        initPreferences();
        editor.putFloat(key,value);
        editor.commit();
    }

    /**
     * It shares the editor with putStringFluent, so this commit also saves any fluent edits still
     * staged.
     */
    public synchronized void putString(String key, String value) {
        initPreferences();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Stages the change without saving it, so calls can be chained. For example,
     * putStringFluent("a","1").putStringFluent("b","2").commit() writes both keys in one commit.
     */
    public NamedPreferences putStringFluent(String key,String value) {
        initPreferences();
        editor.putString(key, value);
        return this;
    }
    
    /**
     * Must follow at least one put or get, because the editor is only created inside
     * initPreferences, which this method does not call.
     */
    public void commit() {
    	editor.commit();
    }

    // get
    public synchronized boolean getBoolean(String key, boolean defValue) {
        initPreferences();
        return preferences.getBoolean(key, defValue);
    }

    public synchronized int getInt(String key, int defValue) {
        initPreferences();
        return preferences.getInt(key, defValue);
    }

    public synchronized long getLong(String key, long defValue) {
        initPreferences();
        return preferences.getLong(key, defValue);
    }

    public synchronized float getFloat(String key, float defValue) {
        initPreferences();
        return preferences.getFloat(key, defValue);
    }

    public synchronized String getString(String key, String defValue) {
        initPreferences();
        return preferences.getString(key, defValue);
    }
}
