/*
 * Shows a URL in a full-screen dialog without a title bar. onCreate builds a white RelativeLayout
 * with a WebView filling it and a centered spinner, plus optional text, placed above it. Page
 * events go through ProxyWebViewClient, which forwards them to the caller's client and hides the
 * spinner when a page finishes. Both setLoadingText and loadUrl depend on call order: the text is
 * read only while onCreate runs, and loadUrl does nothing until onCreate has created the WebView.
 */
package zalverel.ui.webdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * Dialog hosting a WebView for in-app HTML display.
 * Wraps a WebViewClient to intercept loading events.
 */
public class WebDialog extends Dialog {

    /**
     * Null until onCreate, which makes loadUrl a no-op before then.
     */
    public WebView webView;
    public LinearLayout loadingLayout;

    public String url;
    /**
     * Read only in initLoadingView, so it must be set before the dialog is first created to have
     * any effect.
     */
    public String loadingText;
    /**
     * May be null when passed to the constructor; initWebView then replaces it with a plain
     * WebViewClient before the proxy is installed, so the proxy always has a target.
     */
    public WebViewClient externalClient;

    public WebDialog(Context context, String url, WebViewClient externalClient) {
        super(context, android.R.style.Theme_NoTitleBar);
        this.url = url;
        this.externalClient = externalClient;
    }

    public void setLoadingText(String text) {
        this.loadingText = text;
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Safe to call before onCreate because it checks loadingLayout for null.
     */
    private void setLoadingVisible(boolean visible) {
        if (loadingLayout != null) {
            if (visible) {
                loadingLayout.setVisibility(View.VISIBLE);
            } else {
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout container = new RelativeLayout(getContext());
        container.setBackgroundColor(Color.WHITE);
        // The WebView is added before the loading layout, so the RelativeLayout draws the spinner
        // on top of the page.
        initWebView(container);
        initLoadingView(container);
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addContentView(container, params);
    }

    private void initWebView(RelativeLayout container) {
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        if (externalClient == null) {
            externalClient = new WebViewClient();
        }
        webView.setWebViewClient(new ProxyWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.addView(webView, layoutParams);
    }

    private void initLoadingView(RelativeLayout container) {
        Context context = getContext();
        loadingLayout = new LinearLayout(context);
        ProgressBar progressBar = new ProgressBar(context);
        // The spinner is 30 dp square, and the optional text sits 5 dp to its right, centered
        // vertically.
        int size = Util.dipToPixel(context, 30.0f);
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(size, size);
        loadingLayout.addView(progressBar, pbParams);
        if (loadingText != null) {
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvParams.leftMargin = Util.dipToPixel(context, 5.0f);
            tvParams.gravity = Gravity.CENTER_VERTICAL;
            textView.setText(loadingText);
            loadingLayout.addView(textView, tvParams);
        }
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(loadingLayout, loadingParams);
    }

    public void loadUrl() {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * The spinner is hidden only in onPageFinished; onPageStarted and onReceivedError just forward
     * and leave it as it is.
     */
    public class ProxyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            setLoadingVisible(false);
            externalClient.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            externalClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            externalClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns whatever the external client decides, and a default WebViewClient returns
            // false, letting the WebView load the URL itself.
            return externalClient.shouldOverrideUrlLoading(view, url);
        }
    }
}
