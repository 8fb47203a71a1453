/*
 * Contract for one cached response string: test, load, save, remove, timestamp, close.
 */
package zalverel.http2;

public interface HttpCache {
    boolean exists();

    long getCacheTime();

    String load();

    boolean save(String params);

    boolean remove();

    void close();
}
