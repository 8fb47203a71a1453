package com.torbedor.iReader.ui.view.widget.editor;

import app.util2.StringUtils;

public class ZyEditorHelper$4$2 implements Runnable {
    public final ZyEditorHelper$4 this$0;

public ZyEditorHelper$4$2(ZyEditorHelper$4 zyEditorHelper$4) {
    this.this$0 = zyEditorHelper$4;
}

    @Override
    public void run() {
        if (this.this$0.val$webView != null && !StringUtils.isNullString(this.this$0.val$hideFunction)) {
            // The hide function is called with no arguments. Nothing runs if the WebView is null
            // or the name is empty.
            this.this$0.val$webView.loadUrl("javascript:" + this.this$0.val$hideFunction + "()");
        }
    }
}
