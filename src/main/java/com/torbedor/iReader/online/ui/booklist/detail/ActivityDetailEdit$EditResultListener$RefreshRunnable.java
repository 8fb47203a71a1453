/*
 * Reads activity, bookListId and content from the listener that created it, applies the content to
 * the list, and only then clears the submitting state.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

/**
 * 提交成功后更新书单内容并结束提交状态
 */
public class ActivityDetailEdit$EditResultListener$RefreshRunnable implements Runnable {

    public final ActivityDetailEdit$EditResultListener listener;

    public ActivityDetailEdit$EditResultListener$RefreshRunnable(ActivityDetailEdit$EditResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ActivityDetailEdit.applyBookListEditFor(listener.activity, listener.bookListId, listener.content);
        ActivityDetailEdit.setSubmitting(listener.activity, false);
    }
}
