package zalverel.download;

import app.velvalor.ChapterDownloadManager;

import java.util.Iterator;

/**
 * The reader's side of the chapter download queue of ChapterDownloadManager: which book is read
 * now, and the chapters to fetch ahead of the reader.
 */
public class ChapDownloadManager {

    public static ChapDownloadManager instance;

    public static synchronized ChapDownloadManager getInstance() {
        if (instance == null) {
            instance = new ChapDownloadManager();
        }
        return instance;
    }

    /**
     * The book now read: queued chapters of the given type that belong to other books are
     * dropped, so they do not hold up this book's chapters.
     */
    public void setCurrentBook(int bookId, int type) {
        ChapterDownloadManager manager = ChapterDownloadManager.getInstance();
        synchronized (manager) {
            Iterator<ChapterDownloadManager.WaitingTask> iter = manager.waitingTasks.values().iterator();
            while (iter.hasNext()) {
                ChapterDownloadManager.WaitingTask task = iter.next();
                if (task.bookId != bookId && task.downloadType == type) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Queues the chapter for download with the given type (0 starts it at once).
     */
    public String enqueueChap(int bookId, int chapterId, int type) {
        return ChapterDownloadManager.getInstance().requestChapter(bookId, chapterId, type);
    }
}
