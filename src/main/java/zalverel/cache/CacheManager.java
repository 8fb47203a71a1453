package zalverel.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of the reading screen (chapter data it looked up); emptied when the screen is
 * destroyed.
 */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private final Map<String, Object> cache = new HashMap<>();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        cache.clear();
    }
}
