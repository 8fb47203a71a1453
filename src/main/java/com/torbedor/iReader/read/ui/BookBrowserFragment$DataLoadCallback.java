/*
 * Forwards the outcome of a DataLoader load to the application's handler, so the follow-up work
 * for the fragment runs as a posted task on that handler's thread and not inside the loader's
 * callback.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.app.IreaderApplication;

import loader.DataLoader;

class BookBrowserFragment$DataLoadCallback implements DataLoader.LoadCallback {
    final BookBrowserFragment fragment;
    /**
     * Kept for the posted success and fail tasks; the callback itself never reads it.
     */
    final int index;

    BookBrowserFragment$DataLoadCallback(BookBrowserFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onLoadSuccess(Object arg) {
        // The loaded arg is dropped here; only this callback, carrying the fragment and index,
        // reaches the success task.
        IreaderApplication.getInstance().getHandler().post(new BookBrowserFragment$DataLoadCallback$SuccessTask(this));
    }

    @Override
    public void onLoadFail() {
        IreaderApplication.getInstance().getHandler().post(new BookBrowserFragment$DataLoadCallback$FailTask(this));
    }
}
