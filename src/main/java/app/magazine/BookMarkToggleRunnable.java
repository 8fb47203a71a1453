/*
 * Runs after a downward pull is released to toggle the bookmark on the current page, reading the
 * controller and offset held by the ViewAnimationListener it wraps. When the offset passes
 * PULL_MIN, it takes the remove path for highlighter bookmarks whose position lies on the current
 * page, or the add path when none does. In every case it then clears the animating flag, refreshes
 * the page and, 100 ms later, records an event if the icon is showing and hides the overlay.
 */
package app.magazine;

import android.view.View;

import analytics.EventTracker;

import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.task.TaskMgr;

import java.util.ArrayList;

public class BookMarkToggleRunnable implements Runnable {

    private final ViewAnimationListener viewListener;


    public BookMarkToggleRunnable(ViewAnimationListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public void run() {
        // The toggle is skipped if any collaborator is null, yet the flag reset and refresh below
        // still run and dereference highLighter and jniCore.
        if (viewListener.controller.reader != null && viewListener.controller.jniCore != null && viewListener.controller.highLighter != null) {

            if (viewListener.value > 0 && viewListener.value > BookMarkController.PULL_MIN) {
                // 添加或去除书签
                BookMark del = null;
                // Only whether any bookmark lies on the current page matters here; if several
                // match, the last one is kept.
                for (BookMark bm : viewListener.controller.highLighter.getBookMarks()) {
                    if (viewListener.controller.jniCore.isPositionInCurPage(bm.mPositon)) {
                        del = bm;
                    }
                }
                if (del == null) {
                    // 添加
                    TaskMgr.getInstance().addFeatureTask(7);
                    // The add path goes through the reader, then copies the reader's bookmark list
                    // into the highlighter so the page draws the new state.
                    viewListener.controller.reader.isTouchOnLink(null, 0, 0);
                    viewListener.controller.highLighter.setBookMarks(viewListener.controller.reader.getBookMarks());
                } else {
                    // 去除
                    ArrayList<BookMark> toDeleted = new ArrayList<>();
                    for (BookMark bm : viewListener.controller.highLighter.getBookMarks()) {
                        if (viewListener.controller.jniCore.isPositionInCurPage(bm.mPositon)) {
                            toDeleted.add(bm);
                        }
                    }
                    if (toDeleted.size() > 0) {
                        // On success the bookmarks are dropped locally and their keys queued
                        // through syncBookMarks; otherwise the highlighter is reloaded from the
                        // reader so both lists stay consistent.
                        if (viewListener.controller.reader.addBookMarks(toDeleted)) {
                            viewListener.controller.highLighter.getBookMarks().removeAll(toDeleted);
                            viewListener.controller.syncBookMarks(toDeleted);
                        } else {
                            viewListener.controller.highLighter.setBookMarks(viewListener.controller.reader.getBookMarks());
                        }
                    }
                }
            }
        }
        // Clearing the flag re-arms the one-time icon setup in onMove for the next pull.
        if (viewListener.controller.highLighter.getBookMarkAniming()) {
            viewListener.controller.highLighter.setBookMarkAniming(false);
        }
        viewListener.controller.jniCore.onRefreshPage(false);

        // The 100 ms delay lets the refreshed page draw before the event check reads the icon's
        // visibility and the overlay is hidden.
        viewListener.controller.browser.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //书签图标显示时增加统计
                if (viewListener.controller.markIcon.getVisibility() ==View.VISIBLE
                        && viewListener.controller.reader != null
                        && viewListener.controller.reader.getBookItem() != null){
                    EventTracker.clickBlockEvent("reading" ,viewListener.controller.reader.getBookItem().mName, viewListener.controller.reader.getBookItem().mBookID+"", "mark", "书签",
                            "" ,"",null);
                }

                viewListener.controller.markIcon.setVisibility(View.INVISIBLE);
                viewListener.controller.sloganText.setVisibility(View.INVISIBLE);
                viewListener.controller.slogan.setVisibility(View.INVISIBLE);
            }
        }, 100);
    }
}
