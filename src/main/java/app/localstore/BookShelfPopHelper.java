/*
 * Stores bookshelf pop-up flags and counters in a preference file of their own, under the key
 * constants declared here. The single instance is created when the class loads, and its
 * constructor opens the file from the application context. Puts commit synchronously, while clear
 * empties the whole file asynchronously.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class BookShelfPopHelper {
	public static final String PREF_NAME = "com.torbedor.iReader.SharedPreferences.bookShelfpopHelper";
	/**
	 * Built eagerly during class loading. So IreaderApplication.getInstance() must already return
	 * the application when this class is first touched.
	 */
	public static final BookShelfPopHelper instance = new BookShelfPopHelper();
	public static final String KEY_READ_HISTORY = "read_history";
	public static final String KEY_READ_TIME = "read_time";
	public static final String KEY_LOCAL_BOOK = "local_book";
	public static final String KEY_SHOW_TODAY_ANIM = "show_today_amin";

	public static BookShelfPopHelper getInstance() {
		return instance;
	}

	public BookShelfPopHelper() {
		init();
	}

	// ------------------------------------------------------------------------------
	public SharedPreferences preferences;
	public SharedPreferences.Editor editor;

	/**
	 * Opens the file and its one reused editor only on the first call. Every put and get repeats
	 * the call, but it does nothing once preferences is set.
	 */
	@SuppressLint("CommitPrefEdits")
	private void initPreferences() {
		if (preferences == null) {
			preferences = IreaderApplication.getInstance()
					.getSharedPreferences(PREF_NAME, APP.getPreferenceMode());
			editor = preferences.edit();
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void initPreferencesWithContext(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(PREF_NAME,
					APP.getPreferenceMode());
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
	public void putBoolean(String key, boolean value) {
		initPreferences();
		editor.putBoolean(key, value);
		// Synchronous commit: the value is on disk before the method returns.
		editor.commit();
	}

	public synchronized void putInt(String key, int value) {
		initPreferences();
		editor.putInt(key, value);
		editor.commit();
	}

	public void clear() {
		// Uses the cached editor without calling initPreferences, so it depends on the constructor
		// having opened the file. apply updates memory at once and writes to disk in the
		// background. It removes every key in this file only.
		editor.clear().apply();
	}

	// -----------------------------------------------------------------------------------
	// get
	public boolean getBoolean(String key, boolean defValue) {
		initPreferences();
		return preferences.getBoolean(key, defValue);
	}

	public synchronized int getInt(String key, int defValue) {
		initPreferences();
		return preferences.getInt(key, defValue);
	}

}
