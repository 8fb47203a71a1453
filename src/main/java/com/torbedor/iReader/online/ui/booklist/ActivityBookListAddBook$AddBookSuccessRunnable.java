package com.torbedor.iReader.online.ui.booklist;

import app.booklist2.BookListManager;

// Runs on the main thread after a book was added successfully.
public class ActivityBookListAddBook$AddBookSuccessRunnable implements Runnable {
    public final ActivityBookListAddBook$AddBookCallbackListener listener;

    public ActivityBookListAddBook$AddBookSuccessRunnable(ActivityBookListAddBook$AddBookCallbackListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void run() {
        // Selected ids are cleared on every success, before the callback runs; a null callback is
        // skipped.
        listener.activity.selectedIds.clear();
        BookListManager.AddBookCallback callback = listener.callback;
        if (callback != null) {
            callback.onAddBookSuccess();
        }
    }
}
