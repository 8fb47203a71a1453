package app.popup;

/**
 * Desc: html回调
 */
public interface HtmlCallback {
    /**
     * Though the parameter is named url, WindowManager2.loadHtml passes html content here.
     */
    void onHtml(String url);
}
