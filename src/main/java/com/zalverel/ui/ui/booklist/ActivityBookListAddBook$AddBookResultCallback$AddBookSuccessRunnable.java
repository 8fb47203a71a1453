/*
 * Runs on the main thread after books were added. It empties the activity's selected ids before
 * telling the caller callback, if any, so a commit started from that callback finds nothing left
 * to send.
 */
package com.zalverel.ui.ui.booklist;

import service.CloudBookListManager;

public class ActivityBookListAddBook$AddBookResultCallback$AddBookSuccessRunnable implements Runnable {
   public final ActivityBookListAddBook$AddBookResultCallback callback;

   public ActivityBookListAddBook$AddBookResultCallback$AddBookSuccessRunnable(ActivityBookListAddBook$AddBookResultCallback callback) {
      this.callback = callback;
   }

   @Override
   public void run() {
      this.callback.activity.selectedBookIds.clear();
      CloudBookListManager.ResultCallback resultCallback = this.callback.resultCallback;
      if (resultCallback != null) {
         resultCallback.onAddBookSuccess();
      }

   }
}
