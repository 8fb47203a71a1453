/*
 * WebView used inside the window. Every URL it loads, including links followed inside the page,
 * first passes through UrlHelper.rewriteToHttps and then DnsManager.mapHostUrl. initSettings, run
 * by both constructors, enables JavaScript, turns off file access, registers a JavascriptAction
 * and installs clients that keep most navigation in this view. Page events reach progressListener
 * as numbered codes: 2 with the page title, 3 when a page finishes and 4 on a load error. setSize
 * sets the view's height as a fraction of the display height.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import app.crypto.DnsManager;
import app.popup.WebViewCallback;
import zalverel.http2.UrlHelper;

public class WindowWebView extends AbsDownloadWebView {

    public WindowWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public WindowWebView(Context context) {
        super(context);
        initSettings();
    }

    public void setmIWbViewProgListener(WebViewCallback requestListener) {
        this.progressListener = requestListener;
    }

    @Override
    public void loadUrl(String url) {
        // The https rewrite runs before host mapping, so mapHostUrl sees the rewritten URL.
        String newUrl = UrlHelper.rewriteToHttps(url);
        String dnsUrl = DnsManager.getInstance().mapHostUrl(newUrl);
        super.loadUrl(dnsUrl);
    }

    private void initSettings() {
        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);

        // 禁止访问系统文件
        webSetting.setAllowFileAccess(false);
        // These also turn off script access from file URLs, alongside the general file-access
        // switch above.
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setAllowUniversalAccessFromFileURLs(false);

        webSetting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        // 缓存网页
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);

        // js调用接口添加
        addJavascriptInterface(new JavascriptAction(this), "TorbeDorJS");

        // 移除系统注入的JS接口
        removeJavascriptInterface("searchBoxJavaBridge_");
        // Only these three names are removed; the JavascriptAction added above stays exposed to
        // page scripts.
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");


        getSettings().setSavePassword(false);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                super.onPageStarted(view, url, bitmap);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Code 3 is sent with an empty string once a page finishes loading.
                if (progressListener != null) {
                    progressListener.onWebEvent(WindowWebView.this, 3, "");
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                // Matched case-insensitively anywhere in the URL, so a query such as
                // ?Launch=Outside also opens the external browser. A null url makes toLowerCase
                // throw, and the catch turns that into the same toast.
                if (url.toLowerCase().contains("launch=outside")) {
                        APP.openURLByBrowser(url);
                        return true;
                    }
                } catch (Exception e) {
                    // Any exception from the check or the browser launch shows a toast and still
                    // reports the URL as handled.
                    APP.showToast(APP.getString(R.string.need_web_browser));
                    return true;
                }
                // view is this WebView, so the call goes through the overridden loadUrl and gets
                // the same rewriting; returning true stops the system from loading the original
                // URL itself.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Reports code 4 with an empty string; the error code, description and URL are not
                // passed on.
                if (progressListener != null) {
                    progressListener.onWebEvent(WindowWebView.this, 4, "");
                }
            }

        });

        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (progressListener != null) {
                    // Code 2 carries the received title and is sent before the default handling.
                    progressListener.onWebEvent(WindowWebView.this, 2, title);
                }
                super.onReceivedTitle(view, title);
            }

        });

    }

    public static WebViewCallback getProgressListener(WindowWebView act) {
        return act.progressListener;
    }

    public void setSize(int size) {
        // New params replace any set from XML; the view is pinned to its parent's bottom, and its
        // height comes from size.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        switch (size) {
            case 1:
                // Multiplying before dividing keeps precision, and the result is truncated.
                // Example with a 1920 px display: size 1 gives 480, size 2 gives 822, and size 3
                // or any other value gives 1200.
                lp.height = DeviceInfor.DisplayHeight() * 1 / 4;
                break;
            case 2:
                lp.height = DeviceInfor.DisplayHeight() * 3 / 7;
                break;
            case 3:
                lp.height = DeviceInfor.DisplayHeight() * 5/8;
                break;
            default:
                lp.height = DeviceInfor.DisplayHeight() * 5/8;
                break;
        }
        if (APP.isInMultiWindowMode) {
            // In multi-window mode the height shrinks to two thirds, so 1200 becomes 800.
            lp.height = lp.height * 2 / 3;
        }
        setLayoutParams(lp);
    }

    /**
     * Null until setmIWbViewProgListener runs; every event is skipped while it is null.
     */
    public WebViewCallback progressListener;
}
