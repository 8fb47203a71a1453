/*
 * Wraps a caller's add-books callback for the book-list screen. Each result first hides the
 * progress dialog on whichever thread the manager reports on. It then posts a runnable to the
 * activity's main looper, which updates selectedBookIds and forwards the result to the caller
 * callback; that callback may be null.
 */
package com.zalverel.ui.ui.booklist;

import android.os.Handler;

import com.torbedor.iReader.app.APP;

import service.CloudBookListManager;

public class ActivityBookListAddBook$AddBookResultCallback implements CloudBookListManager.ResultCallback {
   public final ActivityBookListAddBook activity;
   public final CloudBookListManager.ResultCallback resultCallback;

   public ActivityBookListAddBook$AddBookResultCallback(ActivityBookListAddBook activity, CloudBookListManager.ResultCallback resultCallback) {
      this.activity = activity;
      this.resultCallback = resultCallback;
   }

   @Override
   public void onAddBookError(int code, String message) {
      APP.hideProgressDialog();
      (new Handler(this.activity.getMainLooper())).post(new ActivityBookListAddBook$AddBookResultCallback$AddBookErrorRunnable(this, code, message));
   }

   @Override
   public void onAddBookSuccess() {
      APP.hideProgressDialog();
      (new Handler(this.activity.getMainLooper())).post(new ActivityBookListAddBook$AddBookResultCallback$AddBookSuccessRunnable(this));
   }
}
