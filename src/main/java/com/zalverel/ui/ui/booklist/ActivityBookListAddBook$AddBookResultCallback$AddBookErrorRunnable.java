/*
 * Runs on the main thread to deliver a failed add-books result. If the wrapping callback holds a
 * caller callback, that callback gets the error code and message; otherwise the activity's
 * selected book ids are cleared.
 */
package com.zalverel.ui.ui.booklist;

import service.CloudBookListManager;

public class ActivityBookListAddBook$AddBookResultCallback$AddBookErrorRunnable implements Runnable {
   public final ActivityBookListAddBook$AddBookResultCallback callback;
   public final int errorCode;
   public final String errorMessage;

   public ActivityBookListAddBook$AddBookResultCallback$AddBookErrorRunnable(ActivityBookListAddBook$AddBookResultCallback callback, int errorCode, String errorMessage) {
      this.callback = callback;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
   }

   @Override
   public void run() {
      CloudBookListManager.ResultCallback resultCallback = this.callback.resultCallback;
      if (resultCallback != null) {
         resultCallback.onAddBookError(this.errorCode, this.errorMessage);
      } else {
         // When a caller callback exists, the selections are left in place, so they are still
         // there if the caller keeps the screen open.
         this.callback.activity.selectedBookIds.clear();
      }

   }
}
