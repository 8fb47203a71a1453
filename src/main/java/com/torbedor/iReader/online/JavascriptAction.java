package com.torbedor.iReader.online;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import org.json.JSONObject;

import app.payment.WebJsBridge;
import zalverel.cloudnav.WeixinLinkHandler;

/**
 * The script interface of the program's pages (and the commands the program runs from links and
 * pushes): do_command takes a JSON command. Commands about the web view itself (registOnResume,
 * listenGoBack, removeCurrPage, linkTarget) are kept by the CustomWebView; a book to read online
 * (weixin_read, as a shared page's link gives it) opens as that link does; the others go to
 * WebJsBridge, on the main thread.
 */
public class JavascriptAction {

    /**
     * The page (fragment) a web view shows in, which some commands act on.
     */
    public interface JsActionListener {

        void onNavIconsVisibilityChange(AbsDownloadWebView webview, int refreshType, int visibility);

        void showFeedbackMenu();

        void setJsFlag(boolean jsFlag);

        void onUploadRequested(String uploadUrl, int position);

        /**
         * Where the page opened from (x, y), or null.
         */
        int[] getLocation();

        default void handleUploadUrl(String uploadUrl, int position) {
            onUploadRequested(uploadUrl, position);
        }

        /**
         * The page was the help centre; pages that show it differently say so here.
         */
        default void onHelpCenterPage() {
        }

        /**
         * The page ran out of time loading its data.
         */
        default void onTimeout(boolean timeout) {
        }
    }

    private final AbsDownloadWebView mWebView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mFromSource;

    public JavascriptAction() {
        this(null);
    }

    public JavascriptAction(AbsDownloadWebView webView) {
        mWebView = webView;
    }

    /**
     * Where the page was opened from, sent along with its reports.
     */
    public void setFromSource(String fromSource) {
        mFromSource = fromSource;
    }

    public String getFromSource() {
        return mFromSource;
    }

    @JavascriptInterface
    public void do_command(String command) {
        if (TextUtils.isEmpty(command)) {
            return;
        }
        final JSONObject json;
        try {
            json = new JSONObject(command);
        } catch (Exception e) {
            LOG.e(e);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ("weixin_read".equalsIgnoreCase(json.optString("Action"))) {
                    WeixinLinkHandler.openWeixinBook(json.optJSONObject("Data"));
                } else if (!handleWebViewCommand(json)) {
                    Activity activity = APP.getCurrActivity();
                    WebJsBridge.handleJsCommand(activity, mWebView, json);
                }
            }
        });
    }

    private boolean handleWebViewCommand(JSONObject json) {
        if (!(mWebView instanceof CustomWebView)) {
            return false;
        }
        CustomWebView webView = (CustomWebView) mWebView;
        String action = json.optString("Action", "");
        JSONObject data = json.optJSONObject("Data");
        if (data == null) {
            data = new JSONObject();
        }
        if ("registOnResume".equalsIgnoreCase(action)) {
            webView.registOnResume(data.optBoolean("regist", true), data.optLong("interval", 0));
        } else if ("listenGoBack".equalsIgnoreCase(action)) {
            webView.listenGoBack(data.optString("url", webView.getUrl()), data.optString("func", null));
        } else if ("removeCurrPage".equalsIgnoreCase(action)) {
            webView.setRemoveCurrPage(data.optBoolean("remove", true));
        } else if ("linkTarget".equalsIgnoreCase(action)) {
            String target = data.optString("target", "");
            webView.setLinkTarget("current".equalsIgnoreCase(target), "new".equalsIgnoreCase(target));
        } else {
            return false;
        }
        return true;
    }
}
