package app.device;

import java.util.Map;

/**
 * Adds query parameters to a report URL.
 */
public class UrlUtils {

    /**
     * Appends params, URL-encoded, with "?" or "&" as the URL needs. Entries with a null key or
     * value are left out.
     */
    public static String appendParams(String url, Map<String, String> params) {
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        if (url.endsWith("?") || url.endsWith("&")) {
            separator = 0;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (separator != 0) {
                sb.append(separator);
            }
            sb.append(entry.getKey()).append('=').append(DeviceUtils.urlEncode(entry.getValue()));
            separator = '&';
        }
        return sb.toString();
    }
}
