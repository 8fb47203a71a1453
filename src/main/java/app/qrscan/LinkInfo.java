package app.qrscan;

/**
 * A promotion link of a QR code: where to open it ("inside" the app's web page, or the browser)
 * and its URL.
 */
public class LinkInfo {
    public String target;
    public String url;
}
