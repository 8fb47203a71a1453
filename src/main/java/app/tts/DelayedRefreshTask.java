/*
 * Reopens a presenter's current chapter when run, passing false as the second argument. The
 * chapter index is read when the task runs, not when it is built. A collected presenter makes the
 * task do nothing.
 */
package app.tts;

import app.maintab.recommend.BookBrowserFeePresenter;

import java.lang.ref.WeakReference;

public class DelayedRefreshTask implements Runnable {
    public WeakReference<BookBrowserFeePresenter> viewRef;

    public DelayedRefreshTask(BookBrowserFeePresenter view) {
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public void run() {
        if (viewRef != null && viewRef.get() != null) {
            int chapter = viewRef.get().getCurrentChapterIndex();
            viewRef.get().openChapter(chapter, false);
        }
    }
}
