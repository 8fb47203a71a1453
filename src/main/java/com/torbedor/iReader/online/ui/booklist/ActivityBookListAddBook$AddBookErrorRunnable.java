package com.torbedor.iReader.online.ui.booklist;

import app.booklist2.BookListManager;

// Runs on the main thread after adding a book failed.
public class ActivityBookListAddBook$AddBookErrorRunnable implements Runnable {
    public final ActivityBookListAddBook$AddBookCallbackListener listener;
    public final int val$errorCode;
    public final String val$errorMessage;

    public ActivityBookListAddBook$AddBookErrorRunnable(ActivityBookListAddBook$AddBookCallbackListener listener, int errorCode, String errorMessage) {
        super();
        this.listener = listener;
        this.val$errorCode = errorCode;
        this.val$errorMessage = errorMessage;
    }

    @Override
    public void run() {
        BookListManager.AddBookCallback callback = this.listener.callback;
        // Errors go to the callback when one exists, and the selection is then left as it is.
        if (callback != null) {
            callback.onAddBookError(this.val$errorCode, this.val$errorMessage);
        } else {
            // Selection is cleared only when there is no callback to report the error to.
            this.listener.activity.selectedIds.clear();
        }
    }
}
