/*
 * Reports an event code from a WindowWebView with an untyped payload; four event constants, 1 to
 * 4, are declared.
 */
package app.popup;

import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;

/**
 * Desc: 自义webview回调
 */
public interface WebViewCallback {
    int EVENT_A = 1;
    int EVENT_B = 2;
    int EVENT_C = 3;
    int EVENT_D = 4;

    void onWebEvent(WindowWebView webView, int event, Object obj);
}
