/*
 * Persists key-value settings in one private SharedPreferences file and hands them out through a
 * lazily created process-wide instance. The plain getters and putters go straight to the
 * preferences. The cached getters and the AndNotify setters go through the inner Store, which
 * reads each key from the file once and then serves it from the shared synchronized map. After a
 * Store setter writes a value, it updates that map and passes the old and new values to each
 * registered Listener.
 */
package app.norrevo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NorrevoManager {

    public static final String SOCKET_TOKEN_KEY = "key_norrevo_socket_token";

    public static final String HEART_BEAT_PERIOD_KEY = "key_norrevo_heart_beat_period";


    public static final String MESSID_HISTORY_KEY = "key_norrevo_messid_history";


    public static final String PREFS_NAME = "norrevo";

    public interface Listener {

        /**
         * Values arrive boxed as Integer, Long, Float, Boolean or String, and strings may be null,
         * so implementations should compare them with equals rather than ==.
         */
        void onChanged(String key, Object oldValue, Object newValue);

    }

    // Preference access backed by an in-memory cache; setters notify listeners on success.
    public class Store {

        /**
         * The first read of a key loads it from preferences, falling back to def, and caches the
         * result even when it is only the default. For example, with nothing stored,
         * getCachedInt("k", 5) caches 5, and a later getCachedInt("k", 9) still returns 5.
         */
        public int getCachedInt(String key, int def) {
            if (cache.containsKey(key)) {
                // The cast unboxes whatever was cached, so a key must always be read and written
                // with one type; a key cached as a Long throws ClassCastException here.
                return (int) cache.get(key);
            }

            int value = getPrefs().getInt(key, def);
            cache.put(key, value);
            return value;
        }

        /**
         * The caller supplies oldValue and it is only forwarded to listeners; it is never checked
         * against the stored value. commit is synchronous, so the cache and listeners see the new
         * value only after the write succeeds.
         */
        public boolean setInt(String key, int value, int oldValue) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putInt(key, value);
            boolean result = editor.commit();
            if (result) {
                cache.put(key, value);
                notifyListeners(key, oldValue, value);
            }
            return result;
        }

        public float getCachedFloat(String key, float def) {
            if (cache.containsKey(key)) {
                return (float) cache.get(key);
            }

            float value = getPrefs().getFloat(key, def);
            cache.put(key, value);
            return value;
        }

        public boolean setFloat(String key, float value, float oldValue) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putFloat(key, value);
            boolean result = editor.commit();
            if (result) {
                cache.put(key, value);
                notifyListeners(key, oldValue, value);
            }
            return result;
        }

        public long getCachedLong(String key, long def) {
            if (cache.containsKey(key)) {
                return (long) cache.get(key);
            }

            long value = getPrefs().getLong(key, def);
            cache.put(key, value);
            return value;
        }

        public boolean setLong(String key, long value, long oldValue) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putLong(key, value);
            boolean result = editor.commit();
            if (result) {
                cache.put(key, value);
                notifyListeners(key, oldValue, value);
            }
            return result;
        }

        public boolean getCachedBoolean(String key, boolean def) {
            if (cache.containsKey(key)) {
                return (boolean) cache.get(key);
            }

            boolean value = getPrefs().getBoolean(key, def);
            cache.put(key, value);
            return value;
        }

        public boolean setBoolean(String key, boolean value, boolean oldValue) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putBoolean(key, value);
            boolean result = editor.commit();
            if (result) {
                cache.put(key, value);
                notifyListeners(key, oldValue, value);
            }

            return result;
        }

        /**
         * A missing key with a null def caches null. Because containsKey then reports true, later
         * calls return null whatever default they pass.
         */
        public String getCachedString(String key, String def) {
            if (cache.containsKey(key)) {
                return (String) cache.get(key);
            }

            String value = getPrefs().getString(key, def);
            cache.put(key, value);
            return value;
        }

        public boolean setString(String key, String value, String oldValue) {
            return setStringInternal(key, value, oldValue, true);
        }

        /**
         * Passing notify as false stores and caches the string without calling any listener.
         */
        public boolean setStringInternal(String key, String value, String oldValue, boolean notify) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(key, value);
            boolean result = editor.commit();
            cache.put(key, value);
            if (notify)
                notifyListeners(key, oldValue, value);
            return result;
        }
    }

    public SharedPreferences prefs;
    public Editor editor;
    public Context context;

    public Store store;

    /**
     * Holds the last value read or written through Store for each key. The synchronizedMap wrapper
     * makes each single get or put call thread-safe.
     */
    public Map<String, Object> cache;

    /**
     * Requires AppContext to already hold a Context. listeners and cache are created here because
     * Store and the notification methods use them without null checks.
     */
    public NorrevoManager() {
        context = AppContext.getInstance().getContext();
        store = new Store();
        listeners = new ArrayList<>();
        cache = Collections.synchronizedMap(new HashMap<>());
    }

    @SuppressLint("StaticFieldLeak")
    public static NorrevoManager instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static NorrevoManager getInstance() {
        if (instance == null)
            instance =  new NorrevoManager();
        return instance;
    }

    /**
     * Opened on first access and reused afterwards.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null)
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * One Editor is created once and shared by clearAll and the plain put methods, and each of
     * those commits it right away.
     */
    private Editor getEditor() {
        if (editor == null)
            editor = getPrefs().edit();
        return editor;
    }

    /**
     * Empties the cache first so that cached getters reload from preferences. Clear plus commit
     * removes every key in the file, and no listener is notified.
     */
    public boolean clearAll() {
        cache.clear();
        return getEditor().clear().commit();
    }

    public String getString(String name, String def) {
        return getPrefs().getString(name, def);
    }


    public boolean getBoolean(String name, boolean def) {
        return getPrefs().getBoolean(name, def);
    }


    public int getInt(String name, int def) {
        return getPrefs().getInt(name, def);
    }


    public long getLong(String name, long def) {
        return getPrefs().getLong(name, def);
    }


    /**
     * Writes through the shared editor without touching the cache or notifying listeners; the
     * other plain put methods work the same way.
     */
    public boolean putString(String name, String value) {
        Editor editor = getEditor();
        editor.putString(name, value);
        return editor.commit();
    }


    public boolean putBoolean(String name, boolean value) {
        Editor editor = getEditor();
        editor.putBoolean(name, value);
        return editor.commit();
    }



    public boolean putInt(String name, int value) {
        Editor editor = getEditor();
        editor.putInt(name, value);
        return editor.commit();
    }


    public boolean putLong(String name, long value) {
        Editor editor = getEditor();
        editor.putLong(name, value);
        return editor.commit();
    }


    /**
     * Delegates to Store, so the first call fixes the cached value as described there.
     */
    public String getStringCached(String name, String def) {
        return store.getCachedString(name, def);
    }


    public int getIntCached(String name, int def) {
        return store.getCachedInt(name, def);
    }

    public long getLongCached(String name, long def) {
        return store.getCachedLong(name, def);
    }


    public boolean getBooleanCached(String name, boolean def) {
        return store.getCachedBoolean(name, def);
    }


    // The old value passed to listeners is the cached value, falling back to oldDefault.
    public boolean setIntAndNotify(String name, int value, int oldDefault) {
        return store.setInt(name, value, getIntCached(name, oldDefault));
    }


    /**
     * As in setIntAndNotify, reading the old value also caches it before Store.setLong overwrites
     * the entry on success.
     */
    public boolean setLongAndNotify(String key, long value, long oldDefault) {
        return store.setLong(key, value, getLongCached(key, oldDefault));
    }


    public boolean setBooleanAndNotify(String key, boolean value, boolean oldDefault) {
        return store.setBoolean(key, value, getBooleanCached(key, oldDefault));
    }


    public boolean setStringAndNotify(String key, String value, String oldDefault) {
        return store.setString(key, value, getStringCached(key, oldDefault));
    }


    /**
     * Also serves as the lock for adding, removing and notifying listeners.
     */
    public List<Listener> listeners;

    public void addListener(Listener listener) {
        synchronized (listeners) {
            // Null and duplicate listeners are ignored, so each listener is called at most once
            // per change.
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }
    }


    public void removeListener(Listener listener) {
        synchronized (listeners) {
            // Matches by equals; removing a listener that was never registered does nothing.
            listeners.remove(listener);
        }
    }


    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }


    /**
     * Only the Store setters call this, each after putting the new value into the cache, so a
     * listener that reads a cached getter sees the new value.
     */
    private void notifyListeners(String key, Object oldValue, Object newValue) {
        // Callbacks run on the writing thread while the list lock is held; they iterate over a copy,
        // so a listener that adds or removes listeners inside onChanged affects only later changes.
        synchronized (listeners) {
            for (Listener listener : new ArrayList<>(listeners))
                listener.onChanged(key, oldValue, newValue);
        }
    }

}
