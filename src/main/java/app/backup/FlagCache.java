/*
 * Keeps a small, insertion-ordered map of boolean flags by key and stores it with Java
 * serialization at the download-att path. The constructor loads the stored map. recordFlag changes
 * only memory; nothing is written until save is called. getFlag treats unknown keys as true.
 */
package app.backup;

import com.torbedor.iReader.tools.LOG;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

public class FlagCache {
	public LinkedHashMap<String, Boolean> flags;
	public static FlagCache instance;
	public static FlagCache getInstance() {
		if (instance == null) {
			// Only the first creation takes the lock; later calls return without it.
			synchronized (FlagCache.class) {
				if (instance == null) {
					instance = new FlagCache();
				}
			}
		}
		return instance;
	}
	public FlagCache() {
		 flags = new LinkedHashMap<String, Boolean>();
		 LinkedHashMap<String, Boolean> stored = loadFlags();
		 flags.putAll(stored);
	}
	public void recordFlag(String key, boolean attMap) {
		// Because the check runs before put, the map settles at 11 entries. At 10 entries a new
		// key makes 11; at 11 the first-inserted key is dropped and the put brings it back to 11.
		// Re-putting an existing key keeps its position but still causes an eviction.
		if (flags.size() > 10) {
			// drop the oldest entry
			flags.remove(flags.keySet().iterator().next());
		}
		flags.put(key, attMap);
	}
	
	@SuppressWarnings("unchecked")
	public LinkedHashMap<String, Boolean> loadFlags() {
		ObjectInputStream ois = null;
		LinkedHashMap<String, Boolean> result = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(
					com.torbedor.iReader.app.PATH.getDownloadAtt()));
			Object obj = ois.readObject();
			result = (LinkedHashMap<String, Boolean>) obj;
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (Exception e) {}
		}
		// A missing file, or any read or cast error, is logged and gives an empty map, so the
		// constructor's putAll never receives null.
		return result == null ? new LinkedHashMap<String, Boolean>() : result;
	}
	public boolean getFlag(String key) {
		if (flags.containsKey(key)) {
			return flags.get(key);
		}
		return true;
	}
	
	public void save() {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(com.torbedor.iReader.app.PATH.getDownloadAtt()));
			// Writes the whole map in one go, replacing the earlier file contents.
			oos.writeObject(flags);			
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			try {
				if (oos != null) {
					oos.close();				
				}
			} catch (Exception e) {}
		}
	}
}
