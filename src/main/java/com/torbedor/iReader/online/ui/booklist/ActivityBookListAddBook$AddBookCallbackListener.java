package com.torbedor.iReader.online.ui.booklist;

import android.os.Handler;

import com.torbedor.iReader.app.APP;

import app.booklist2.BookListManager;

// Hides the progress dialog and forwards the result to the main thread.
public class ActivityBookListAddBook$AddBookCallbackListener implements BookListManager.AddBookCallback {
    public final ActivityBookListAddBook activity;
    public final BookListManager.AddBookCallback callback;

    public ActivityBookListAddBook$AddBookCallbackListener(ActivityBookListAddBook activity, BookListManager.AddBookCallback callback) {
        super();
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onAddBookError(int errorCode, String errorMessage) {
        // The dialog is hidden on whatever thread reports the result, before anything is posted.
        APP.hideProgressDialog();
        // Posting through the activity's main looper runs the result runnables on the main thread,
        // whatever thread called this.
        new Handler(this.activity.getMainLooper()).post(new ActivityBookListAddBook$AddBookErrorRunnable(this, errorCode, errorMessage));
    }

    @Override
    public void onAddBookSuccess() {
        APP.hideProgressDialog();
        new Handler(this.activity.getMainLooper()).post(new ActivityBookListAddBook$AddBookSuccessRunnable(this));
    }
}
