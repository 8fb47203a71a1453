/*
 * Keeps voice-related settings in a private preference file, opened through the context that
 * PluginRely supplies. Unlike the other helpers, nothing opens the file at construction. The first
 * put, get or setContext call decides which context opens it. Puts commit synchronously, and
 * getBoolean reads back with a default.
 */
package app.localstore;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.plugin.PluginRely;

public class VoicePrefs {
	public static final String PREF_NAME = "com.torbedor.iReader.bookstore.VoiceSP";
	/**
	 * The default constructor opens nothing. So a setContext call made before any put or get
	 * chooses the context used to open the file.
	 */
	public static final VoicePrefs instance = new VoicePrefs();

	public static VoicePrefs getInstance() {
		return instance;
	}

	// ------------------------------------------------------------------------------
	public SharedPreferences preferences;
	public SharedPreferences.Editor editor;

	/**
	 * Falls back to PluginRely's app context when setContext was never called. It runs only while
	 * preferences is still null.
	 */
	private void initPreferences() {
		if (preferences == null) {
			preferences = PluginRely.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			editor = preferences.edit();
		}
	}

	private void initPreferencesWithContext(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			editor = preferences.edit();
		}
	}

	public void init() {
		initPreferences();
	}

	public void setContext(Context context) {
		initPreferencesWithContext(context);
	}

	// ------------------------------------------------------------------------------
	// put
	public synchronized void putBoolean(String key, boolean value) {
		initPreferences();
		editor.putBoolean(key, value);
		// Synchronous commit, so the value is saved before the method returns.
		editor.commit();
	}

	public synchronized void putInt(String key, int value) {
		initPreferences();
		editor.putInt(key, value);
		editor.commit();
	}

	public synchronized void putFloat(String key, float value) {
		initPreferences();
		editor.putFloat(key, value);
		editor.commit();
	}

	// -----------------------------------------------------------------------------------
	// get
	public synchronized boolean getBoolean(String key, boolean defValue) {
		initPreferences();
		return preferences.getBoolean(key, defValue);
	}

}
