/*
 * Handles the end of a chapter order started from the DRM dialog. It first closes the progress
 * dialog. On success it reloads the book, or loads or jumps to the ordered chapter. On failure it
 * stops auto-scroll and tells the layout core the chapter download did not finish.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;

import drm.DrmCallback;
import drm.DrmTask;

class BookBrowserFragment$DrmDialogListener$DrmOrderCallback implements DrmCallback {
    final BookBrowserFragment$DrmDialogListener listener;

    BookBrowserFragment$DrmDialogListener$DrmOrderCallback(BookBrowserFragment$DrmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void update(DrmTask task, boolean result, Object obj) {
        // Hidden before any branch, so the dialog shown before ordering goes away on both success
        // and failure.
        APP.hideProgressDialog();
        BookBrowserFragment fragment = listener.fragment;
        DrmResultInfo info = listener.info;
        if (result) {
            // When the fragment is not in the middle of opening a book, a full reload picks up the
            // newly ordered chapter.
            if (!fragment.isOpeningBook) {
                fragment.reloadBook();
            } else {
                // Without a controller or book item there is no open book to jump within. The
                // chapter is then loaded straight from the DRM info's ids, and pendingKey is set
                // before loadChapter runs.
                if (fragment.bookController == null || fragment.bookController.getBookItem() == null) {
                    fragment.pendingKey = "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder";
                    fragment.loadChapter(info.bookId, info.chapterId, false);
                    fragment.onChapterOrdered(info.chapterId);
                } else {
                    fragment.jumpToChapter(fragment.bookController.getBookItem().mBookID, info.chapterId, true);
                }
            }
        } else {
            fragment.layoutCore.onStopAutoScroll();
            fragment.layoutCore.notifyDownLoadChapFinish(false);
        }
    }
}
