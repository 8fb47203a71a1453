/*
 * Receives the text submitted in the idea dialog and saves it with the book, chapter, fee and
 * index values captured in the owning IdeaDialogTask. It then refreshes the idea view from the old
 * text to the new, logs a cpl_xiangfa event, and asks NoteSyncManager to sync.
 */
package com.torbedor.iReader.read.ui;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import zalverel.idea.IdeaDialog;

import note.NoteSyncManager;

class BookBrowserFragment$IdeaDialogTask$IdeaCallback implements IdeaDialog.SubmitListener {
    final BookBrowserFragment$IdeaDialogTask task;

    BookBrowserFragment$IdeaDialogTask$IdeaCallback(BookBrowserFragment$IdeaDialogTask task) {
        this.task = task;
    }

    @Override
    public void onSubmit(String newText, String oldText, boolean is_private) {
        BookBrowserFragment fragment = task.fragment;
        // The save runs before the view refresh and the sync, so the sync starts only after
        // saveIdea has received the new text.
        fragment.saveIdea(oldText, task.bookId, task.bookKey, task.chapterIndex, task.chapterKey, task.fee, task.index, newText, is_private);
        fragment.refreshIdeaView(oldText, newText, is_private);

        ArrayMap<String, String> arg = new ArrayMap<>();
        arg.put("bid", fragment.getBookId4());
        arg.put("cid", String.valueOf(fragment.getChapterId()));
        // type and scope come from mIsShuzhaiMode and is_private; a private submission outside
        // that mode logs type xiangfa and scope private.
        arg.put("type", fragment.mIsShuzhaiMode ? "shuzhai" : "xiangfa");
        arg.put("scope", is_private ? "private" : "all");
        BEvent.event("cpl_xiangfa", arg);
        NoteSyncManager.getInstance().sync();
    }
}
