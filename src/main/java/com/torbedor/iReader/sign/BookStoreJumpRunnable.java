/*
 * Button action set by EnableTaskRunnable: it opens the book store at the user's preferred channel
 * index and reports the task click, but only when the view can supply an activity.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.plugin.PluginRely;

public class BookStoreJumpRunnable implements Runnable {

    public final EnableTaskRunnable parent;

    public BookStoreJumpRunnable(EnableTaskRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // If there is no activity, nothing happens, and the click is not reported either.
        if (ShelfNewUserView.getActivity(parent.view) != null) {
            PluginRely.jumpToBookStore(
                    ShelfNewUserView.getActivity(parent.view), false, ChannelManager.getInstance().getPreferenceIndex()
            );
            parent.view.reportClickEvent(parent.task);
        }
    }
}
