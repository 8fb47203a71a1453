package com.torbedor.iReader.online;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;

import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.online.ui.CustomWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler of an online page (a fragment with a CustomWebView), and what the page's scripts
 * are told about payments, going back and the screen turning.
 */
public class OnlineHelper<V> extends HandlerMessageHelper<V> {

    /**
     * Pay results for the page's script: the user cancelled, the network failed, it failed.
     */
    public static final int PAY_CANCELLED = -9000;
    public static final int PAY_NET_ERROR = -9001;
    public static final int PAY_FAILED = -8000;

    private final CustomWebView mWebView;

    public OnlineHelper(Activity activity, CustomWebView webView, Handler.Callback callback, V view) {
        super(activity, callback, view);
        mWebView = webView;
    }

    /**
     * The result of a payment as the page's script takes it: {"status":..,"msg":..}.
     */
    public static String getPayResultJson(int status) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            String msg;
            switch (status) {
                case PAY_CANCELLED:
                    msg = "cancel";
                    break;
                case PAY_NET_ERROR:
                    msg = "network error";
                    break;
                default:
                    msg = "fail";
                    break;
            }
            json.put("msg", msg);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }

    public static String getPayResultDefaultJson() {
        return getPayResultJson(PAY_FAILED);
    }

    /**
     * A page that asked to hear of the back key gets its function called instead; true then.
     */
    public boolean onBackPress() {
        if (mWebView != null && mWebView.isNeedListenGoBack() && mWebView.getJsFuncNameWhenListen() != null) {
            mWebView.loadUrl("javascript:" + mWebView.getJsFuncNameWhenListen() + "()");
            return true;
        }
        return false;
    }

    /**
     * The page lays itself out again for the new screen size.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (mWebView != null) {
            mWebView.loadUrl("javascript:window.dispatchEvent(new Event('resize'))");
        }
    }
}
