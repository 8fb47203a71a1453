package urlrewrite;

import android.net.Uri;

/**
 * Makes a page url of a local html book loadable by the web view: spaces and characters outside
 * ASCII in the book's file names are percent-encoded, the url's own delimiters and existing
 * escapes are kept.
 */
public class UrlRewriter {

    private static final String KEEP = ":/?#[]@!$&'()*+,;=%-._~";

    private static final UrlRewriter INSTANCE = new UrlRewriter();

    public static UrlRewriter getInstance() {
        return INSTANCE;
    }

    public String rewrite(String url) {
        if (url == null) {
            return null;
        }
        return Uri.encode(url, KEEP);
    }
}
