package com.torbedor.iReader.ui.view.widget.editor;

import android.webkit.WebView;

import com.torbedor.iReader.app.IreaderApplication;

import app.util2.StringUtils;

/**
 * Forwards editor show and hide events to script functions in a WebView. An empty function name
 * turns that event off.
 */
public final class ZyEditorHelper$4 implements ZyEditorHelper.IUIListener {
    public final String val$hideFunction;
    public final String val$showFunction;
    public final WebView val$webView;

    public ZyEditorHelper$4(String str, WebView webView, String str2) {
        this.val$showFunction = str;
        this.val$webView = webView;
        this.val$hideFunction = str2;
    }

    @Override
    public void show(int x, int y) {
        if (!StringUtils.isNullString(this.val$showFunction)) {
            // Posted 100 ms later on the application handler. Only y is passed on; x is unused.
            IreaderApplication.getInstance().getHandler().postDelayed(new ZyEditorHelper$4$1(this, y), 100);
        }
    }

    @Override
    public void hide() {
        if (!StringUtils.isNullString(this.val$hideFunction)) {
            IreaderApplication.getInstance().getHandler().postDelayed(new ZyEditorHelper$4$2(this), 100);
        }
    }
}
