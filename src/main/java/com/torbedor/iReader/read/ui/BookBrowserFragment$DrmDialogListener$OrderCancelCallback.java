/*
 * Progress-dialog callback for a running chapter order: after the base cancel handling, it closes
 * the fragment unless a book is still being opened.
 */
package com.torbedor.iReader.read.ui;

import order.ChapterOrderManager;

class BookBrowserFragment$DrmDialogListener$OrderCancelCallback extends ChapterOrderManager.OrderProgressCallback {
    final BookBrowserFragment$DrmDialogListener listener;

    BookBrowserFragment$DrmDialogListener$OrderCancelCallback(BookBrowserFragment$DrmDialogListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onCancel(Object obj) {
        // Base cancel handling runs before the fragment may finish.
        super.onCancel(obj);
        if (!listener.fragment.isOpeningBook) {
            listener.fragment.finish();
        }
    }
}
