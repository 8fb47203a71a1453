/*
 * Contract for asking whether a cached copy exists for a URL.
 */
package zalverel.http2;

public interface CacheChecker {
    boolean isCacheAvailable(String url);
}
