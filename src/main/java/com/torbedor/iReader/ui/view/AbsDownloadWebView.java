package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

import app.popup.WebViewCallback;

/**
 * A WebView of pages that download apps: a page registers the script callback told of the
 * download progress and status of an app.
 */
public class AbsDownloadWebView extends WebView {

    public ApkMethod registeredApkMethod;
    public WebViewCallback progressListener;

    /**
     * A page's progress callback: the script function, and the app package it is about (empty
     * for any app).
     */
    public static class ApkMethod {
        public String callback;
        public String packageName;

        public void parse(JSONObject message) {
            callback = message.optString("Callback", "");
            packageName = message.optString("packName", "");
        }

        public boolean isEnabled() {
            return !TextUtils.isEmpty(callback);
        }
    }

    public AbsDownloadWebView(Context context) {
        super(context);
    }

    public AbsDownloadWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerApkMethod(ApkMethod method) {
        registeredApkMethod = method;
    }

    public ApkMethod getRegisterApkMethod() {
        return registeredApkMethod;
    }
}
