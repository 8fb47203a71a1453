package com.torbedor.iReader.ui.view.widget.editor;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.util2.StringUtils;

public class ZyEditorHelper$4$1 implements Runnable {
    public final ZyEditorHelper$4 this$0;
    public final int val$y;

public ZyEditorHelper$4$1(ZyEditorHelper$4 zyEditorHelper$4, int i) {
    this.this$0 = zyEditorHelper$4;
    this.val$y = i;
}

    @Override
    public void run() {
        if (this.this$0.val$webView != null && !StringUtils.isNullString(this.this$0.val$showFunction)) {
            float density = APP.getResources().getDisplayMetrics().density;
            int titleBarHeight = 0;
            // The bar height is read when this runs, after the posted delay, not when show was
            // called.
            BaseFragment t = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
            if (t != null && t.mEditorView != null) {
                titleBarHeight = t.mEditorView.getControlBarHeight();
            }
            // y plus the control-bar height is converted from pixels to density units and
            // truncated. For example, 300 + 60 at density 3.0 gives 120.
            this.this$0.val$webView.loadUrl("javascript:" + this.this$0.val$showFunction + "(" + ((int) (((float) (this.val$y + titleBarHeight)) / density)) + ")");
        }
    }
}
