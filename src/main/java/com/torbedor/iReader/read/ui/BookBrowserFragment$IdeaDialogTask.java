/*
 * A Runnable that opens the idea dialog for a fragment. It stores the book, chapter, fee and index
 * values when constructed. When run, it builds an IdeaDialog whose IdeaCallback reads those values
 * back on submit and stores the dialog in the fragment's ideaDialog field.
 */
package com.torbedor.iReader.read.ui;

import android.os.Bundle;

import zalverel.idea.IdeaDialog;

class BookBrowserFragment$IdeaDialogTask implements Runnable {
    final BookBrowserFragment fragment;
    final String bookId;
    final String bookKey;
    final int chapterIndex;
    final String chapterKey;
    final double fee;
    final int index;
    /**
     * Passed unchanged to the IdeaDialog constructor.
     */
    final Bundle args;

    BookBrowserFragment$IdeaDialogTask(BookBrowserFragment fragment, String bookId, String bookKey, int chapterIndex,
            String chapterKey, double fee, int index, Bundle args) {
        this.fragment = fragment;
        this.bookId = bookId;
        this.bookKey = bookKey;
        this.chapterIndex = chapterIndex;
        this.chapterKey = chapterKey;
        this.fee = fee;
        this.index = index;
        this.args = args;
    }

    @Override
    public void run() {
        fragment.ideaDialog = new IdeaDialog(fragment.getActivity(), new BookBrowserFragment$IdeaDialogTask$IdeaCallback(this), args);
        // The menu is disabled before the dialog shows; nothing in this task enables it again.
        fragment.setMenuEnabled(false);
        fragment.ideaDialog.show();
    }
}
