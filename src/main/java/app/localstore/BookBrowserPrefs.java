/*
 * Keeps one SharedPreferences file for the book browser behind a lazily created shared instance,
 * with a single Editor reused by every write. The file is opened on first use, from the Context
 * given to attachContext or otherwise from the application object. Once prefs is set, neither path
 * opens it again. Each put, remove and clear commits at once, and the typed getters read straight
 * from prefs. The data methods are synchronized on the instance.
 */
package app.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

/**
 * bookBrowser共享通信
 */
public class BookBrowserPrefs {

	public static final String PREFS_NAME = "com.torbedor.iReader.SharedPreferences.read.book.bookBrowser";
	/**
	 * Created on the first getInstance call and returned unchanged after that.
	 */
	public static BookBrowserPrefs instance;
	/**
	 * A null value means the file is not open yet; prefs and editor are always assigned together.
	 */
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	public static String vipDialogKeyPrefix = "vip_dialog_";

	@SuppressLint("CommitPrefEdits")
	private void initPrefs(Context context) {
		// A context passed after the file is already open is ignored, so the first opener decides
		// which context is used.
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME,
					APP.getPreferenceMode());
			editor = prefs.edit();
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void ensureInitialized() {
		if (prefs == null) {
			prefs = IreaderApplication.getInstance().getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
			editor = prefs.edit();
		}
	}

	/**
	 * Not synchronized, unlike the data methods below.
	 */
	public static BookBrowserPrefs getInstance() {
		if (instance == null) {
			instance = new BookBrowserPrefs();
		}
		return instance;
	}

	/**
	 * commit writes to storage before returning; the same editor object is reused for every write.
	 */
	public synchronized void putString(String key, String value) {
		ensureInitialized();
		editor.putString(key, value);
		editor.commit();
	}

	public synchronized float getFloat(String key, float defValue) {
		ensureInitialized();
		return prefs.getFloat(key, defValue);
	}

	public synchronized void putBoolean(String key, boolean value) {
		ensureInitialized();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Opens the file now instead of on the first read or write.
	 */
	public void initialize() {
		ensureInitialized();
	}

	public synchronized String getString(String key, String defValue) {
		ensureInitialized();
		return prefs.getString(key, defValue);
	}

	public void attachContext(Context context) {
		initPrefs(context);
	}

	public synchronized long getLong(String key, long defValue) {
		ensureInitialized();
		return prefs.getLong(key, defValue);
	}

	/**
	 * Removes every key in this preferences file, not only the book browser keys written through
	 * this class.
	 */
	public synchronized void clearAll() {
		ensureInitialized();
		editor.clear();
		editor.commit();
	}

	/**
	 * Returns null until one of the other methods has opened the file.
	 */
	public SharedPreferences getPreferences() {
		return prefs;
	}

	public synchronized void putFloat(String key, float value) {
		ensureInitialized();
		editor.putFloat(key, value);
		editor.commit();
	}

	public synchronized boolean getBoolean(String key, boolean defValue) {
		ensureInitialized();
		prefs.getBoolean(key, defValue);
		// The default is returned when the key is missing.
		return prefs.getBoolean(key, defValue);
	}

	public synchronized void putLong(String key, long value) {
		ensureInitialized();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Removing a key that does not exist still commits and leaves the file unchanged.
	 */
	public synchronized void remove(String key) {
		ensureInitialized();
		editor.remove(key);
		editor.commit();
	}

	public synchronized void putInt(String key, int value) {
		ensureInitialized();
		editor.putInt(key, value);
		editor.commit();
	}

	public synchronized int getInt(String key, int defValue) {
		ensureInitialized();
		return prefs.getInt(key, defValue);
	}
}
