/*
 * Retries a failed chapter-list load by calling TWSManager.loadChapterList again with the manager,
 * book id and chapter id held by the failed listener.
 */
package com.torbedor.iReader.read.Tws;

public class TWSManager$ChapterLoadListener$RetryRunnable implements Runnable {
    public final TWSManager$ChapterLoadListener listener;

    public TWSManager$ChapterLoadListener$RetryRunnable(TWSManager$ChapterLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        TWSManager.loadChapterList(this.listener.manager, this.listener.bookId, this.listener.chapterId);
    }
}
