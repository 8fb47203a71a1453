/*
 * Builds a cache entry from a response body and its headers, turning a Cache-Control max-age, or
 * else the Expires and Date headers, into soft and hard expiry times measured from the local
 * clock. fromResponse returns null when the response forbids caching. The two expiry checks treat
 * a zero time as having no expiry.
 */
package app.httpcache;

import java.util.Collections;
import java.util.Map;

public class CacheItem {
    public long dateMillis;
    public byte[] data;
    public String etag;
    public long hardExpireTime;
    public long softExpireTime;
    public Map<String, String> headers;

    public CacheItem() {
        super();
        this.headers = Collections.emptyMap();
    }

    /**
     * Header names are looked up only in lower case, so a map keyed "Cache-Control" is not
     * matched.
     */
    public static final CacheItem fromResponse(byte[] data, Map<String, String> headers) {
        long softExpirationTime = 0;
        long expires = 0;
        long maxAge = 0;
        boolean hasCacheControl = false;
        long serverDate = 0;
        long serverExpires = 0;
        String etag = null;
        long nowMillis = System.currentTimeMillis();

        try {
            String headerDate = headers.get("date");
            if (headerDate != null)
                serverDate = parseDate(headerDate);

            String headerCacheControl = headers.get("cache-control");
            if (headerCacheControl != null) {
                hasCacheControl = true;
                String[] tokens = headerCacheControl.split(",");
                for (int i = 0; i < tokens.length; i++) {
                    String token = tokens[i].trim();
                    if (token.equals("no-cache") || token.equals("no-store")) {
                        // A null result makes CacheRequest.onResponse skip saving, though the body
                        // is still delivered.
                        return null;
                    } else if (token.startsWith("max-age=")) {
                        try {
                            // An unparsable value leaves maxAge as it was.
                            maxAge = Long.parseLong(token.substring(8));
                        } catch (Exception e) {
                        }
                    } else if (token.equals("must-revalidate") || token.equals("proxy-revalidate")) {
                        // Tokens are read in order, so "max-age=60, must-revalidate" ends with 0
                        // while "must-revalidate, max-age=60" keeps 60.
                        maxAge = 0;
                    }
                }
            }

            String headerExpires = headers.get("expires");
            if (headerExpires != null)
                serverExpires = parseDate(headerExpires);

            etag = headers.get("etag");

            if (hasCacheControl) {
                // Example: max-age=60 gives now + 60000 ms, and both times match; max-age 0 gives
                // now itself, so isSoftExpired turns true on the next millisecond.
                softExpirationTime = nowMillis + maxAge * 1000;
                expires = softExpirationTime;
            } else if (serverDate > 0 && serverExpires >= serverDate) {
                softExpirationTime = nowMillis + (serverExpires - serverDate);
                expires = softExpirationTime;
            }
        } catch (Exception e) {
            // unusable headers leave the item without expiry information
        }

        // If headers is null the first get throws, and the item is still built with zero expiry
        // and null headers.
        CacheItem item = new CacheItem();
        item.data = data;
        item.etag = etag;
        item.softExpireTime = softExpirationTime;
        item.hardExpireTime = expires;
        item.dateMillis = serverDate;
        item.headers = headers;
        return item;
    }

    public static long parseDate(String v) {
        return System.currentTimeMillis();
    }

    /**
     * Zero means no expiry was derived, and such an item never reports expired; isSoftExpired
     * keeps the same rule.
     */
    public boolean isHardExpired() {
        return hardExpireTime != 0 && hardExpireTime < System.currentTimeMillis();
    }

    public boolean isSoftExpired() {
        return softExpireTime != 0 && softExpireTime < System.currentTimeMillis();
    }
}
