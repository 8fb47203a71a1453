package order;

/**
 * An order page the server already sent: its address and its HTML.
 */
public class CachedPage {

    public final String url;
    public final String html;

    public CachedPage(String url, String html) {
        this.url = url;
        this.html = html;
    }

    public String getUrl() {
        return url;
    }

    public String getHtml() {
        return html;
    }
}
