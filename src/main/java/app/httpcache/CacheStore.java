package app.httpcache;

/**
 * Where cached responses are kept, by file path.
 */
public interface CacheStore {

    /**
     * The item stored at path, or null when there is none or it can't be read.
     */
    CacheItem get(String path);

    void put(String path, CacheItem item);
}
