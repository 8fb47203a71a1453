/*
 * Shows the server's message after a failed book list edit. Four specific codes put the message
 * under the title prompt, the content prompt or both in the edit window, and any other code shows
 * it as a toast. The window is dereferenced for those four codes, so it must be non-null then.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.window.WindowBookListEdit;

public class ActivityDetailEdit$EditResultListener$ErrorToastRunnable implements Runnable {

    public final ActivityDetailEdit$EditResultListener listener;
    public final int code;
    public final WindowBookListEdit window;
    public final String message;

    public ActivityDetailEdit$EditResultListener$ErrorToastRunnable(ActivityDetailEdit$EditResultListener listener, int code, WindowBookListEdit window, String message) {
        this.listener = listener;
        this.code = code;
        this.window = window;
        this.message = message;
    }

    @Override
    public void run() {
        // 根据错误码在编辑窗口显示过滤提示,其余错误直接toast
        if (code == 31213) {
            window.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
            window.getTitlefilterPromptTv().setText(message);
        } else if (code == 31214) {
            window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
            window.getContentfilterPromptTv().setText(message);
        } else if (code == 31215) {
            // Shows the same message under both the content and the title prompt.
            window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
            window.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
            window.getContentfilterPromptTv().setText(message);
            window.getTitlefilterPromptTv().setText(message);
        } else if (code == 31216) {
            // Same display as the content-only code above.
            window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
            window.getContentfilterPromptTv().setText(message);
        } else {
            // Any code not matched above only toasts and leaves both prompt views as they were.
            APP.showToast(message);
        }

    }
}
