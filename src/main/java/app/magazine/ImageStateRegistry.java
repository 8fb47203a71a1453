/*
 * Keeps one process-wide map of boolean flags keyed by integer id, created lazily with
 * double-checked locking in getInstance().
 */
package app.magazine;

import android.support.v4.util.ArrayMap;

public class ImageStateRegistry {
	public ArrayMap<Integer, Boolean> flags = new ArrayMap<Integer, Boolean>();
	public static ImageStateRegistry instance;
	
	public static ImageStateRegistry getInstance() {
		if (instance == null) {
			synchronized (ImageStateRegistry.class) {
				if (instance == null) {
					instance = new ImageStateRegistry();
				}
			}
		}
		return instance;
	}
	
	/**
	 * The key must be present: a missing key yields null, and unboxing it throws
	 * NullPointerException, so check hasFlag() first.
	 */
	public boolean getFlag(int key) {
		return flags.get(key);
	}
	
	/**
	 * A true flag is always stored, but false only overwrites an existing entry.
	 */
	public void updateFlag(int key, boolean flag) {
		if (!flag && !flags.containsKey(key)) {
			return;
		}
		flags.put(key, flag);
	}
	
	public void putFlag(int key, boolean flag) {
		if (flags.containsKey(key)) {
			flags.remove(key);
		}
		flags.put(key, flag);
	}
	
	public void clear() {
		flags.clear();
	}
	
	public boolean hasFlag(int key) {
		return flags.containsKey(key);
	}
}
