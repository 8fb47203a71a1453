/*
 * Handles a keyed map of string values and reports the outcome as a boolean.
 */
package zalverel.cache;

import java.util.Map;

public interface CacheHandler {
    boolean handleCache(String key, Map<String, String> values);
}
