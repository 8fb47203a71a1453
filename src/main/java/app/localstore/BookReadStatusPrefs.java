/*
 * Keeps values in one named SharedPreferences file, with typed put and get methods. Each put and
 * get first calls initPreferences, which opens the file from the application context once and
 * caches it together with one editor. Later calls reuse that editor. Every put and remove commits
 * at once, so the write is saved before the method returns. getInstance hands out a single shared
 * object, created on its first call.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class BookReadStatusPrefs {
	public static final String PREF_NAME = "com.torbedor.iReader.SharedPreferences.book.read.status";
	public static BookReadStatusPrefs instance;

	/**
	 * The instance is built on the first call, and its constructor has already opened the
	 * preferences, so callers get an object that is ready to use.
	 */
	public static BookReadStatusPrefs getInstance() {
		if (instance == null) {
			instance = new BookReadStatusPrefs();
		}
		return instance;
	}

	/**
	 * The constructor opens the file from the application context at once. So preferences is
	 * already non-null, and a later setContext call changes nothing.
	 */
	public BookReadStatusPrefs() {
		init();
	}

	// ------------------------------------------------------------------------------
	public SharedPreferences preferences;
	/**
	 * Created once together with preferences and shared by every put. Staged changes stay in it
	 * until the next commit.
	 */
	public SharedPreferences.Editor editor;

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
		// Opens the file only if nothing opened it yet. Otherwise the file opened first stays in
		// use.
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
	public SharedPreferences getPreferences() {
		return preferences;
	}

	// ------------------------------------------------------------------------------------
	// put
	public synchronized void putBoolean(String key, boolean value) {
		initPreferences();
		editor.putBoolean(key, value);
		// commit writes synchronously on the caller's thread and returns only after the file is
		// saved.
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

	public synchronized void putFloat(String key, float value) {
		initPreferences();
		editor.putFloat(key, value);
		editor.commit();
	}

	public synchronized void putString(String key, String value) {
		initPreferences();
		editor.putString(key, value);
		// Only this put catches exceptions from commit. A failed write here returns normally, with
		// nothing reported to the caller.
		try {
			editor.commit();
		} catch (Exception e) {
		}
	}

	public synchronized void remove(String key) {
		initPreferences();
		editor.remove(key);
		editor.commit();
	}

	public synchronized void removeAll(String... key) {
		// A null or empty key list returns without opening or touching the file.
		if (key == null || key.length == 0) {
			return;
		}

		int index = 0;
		// All removals are staged on the editor and saved with one commit. If anything throws, the
		// catch below removes each key through remove(), which commits once per key. For example,
		// three keys that fail as a batch become three separate commits.
		try {
			initPreferences();
			int len = key.length;
			for (int i = 0; i < len; i++) {
				editor.remove(key[i]);
			}
			editor.commit();
		} catch (Throwable e) {
			// fall back to removing the keys one by one
			int len = key.length;
			for (index = 0; index < len; index++) {
				remove(key[index]);
			}
		}
	}

	// -----------------------------------------------------------------------------------
	// get
	public synchronized boolean getBoolean(String key, boolean defValue) {
		// Each getter returns defValue when the key is absent. SharedPreferences throws
		// ClassCastException when the key holds a value of another type.
		initPreferences();
		preferences.getBoolean(key, defValue);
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
