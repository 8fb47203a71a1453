package urlutil;

/**
 * Tidies URLs before a web view loads them.
 */
public class UrlUtils {

    /** The URL trimmed, with "http://" in front when it has no scheme; "" for null. */
    public static String formatUrl(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        if (u.length() > 0 && !u.contains("://") && !u.startsWith("javascript:") && !u.startsWith("file:")) {
            u = "http://" + u;
        }
        return u;
    }
}
