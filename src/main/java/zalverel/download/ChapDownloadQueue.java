package zalverel.download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.velvalor.ChapterDownloadManager;

/**
 * Chapters of the open ebk3 book fetched ahead of reading, a few at a time; the chapter download
 * manager does the downloads. Chapters beyond its room wait in ChapDownloadManager.
 */
public class ChapDownloadQueue {

    public static final int MAX_DOWNLOADING = 3;

    public static ChapDownloadQueue sInstance;

    /** Room left after refresh(): how many more chapters the queue takes now. */
    public int downloadingCount = MAX_DOWNLOADING;
    private int bookId;
    private final List<String> paths = new ArrayList<>();

    public static synchronized ChapDownloadQueue getInstance() {
        if (sInstance == null) {
            sInstance = new ChapDownloadQueue();
        }
        return sInstance;
    }

    /** Drops the chapters that arrived or whose download ended, and counts the room left. */
    public synchronized void refresh() {
        Iterator<String> it = paths.iterator();
        while (it.hasNext()) {
            String path = it.next();
            if (FILE.isExist(path) || !ChapterDownloadManager.getInstance().containsTask(path)) {
                it.remove();
            }
        }
        downloadingCount = MAX_DOWNLOADING - paths.size();
    }

    /** Another book forgets the chapters queued for the one before. */
    public synchronized void setBookId(int bookId) {
        if (this.bookId != bookId) {
            this.bookId = bookId;
            paths.clear();
            downloadingCount = MAX_DOWNLOADING;
        }
    }

    public synchronized boolean canAdd() {
        return paths.size() < MAX_DOWNLOADING;
    }

    /**
     * Starts the download of a chapter (index) as a background fetch: type 0 is the reader's own
     * request, whose priced chapter opens its order page, so a chapter fetched ahead uses type 1.
     */
    public synchronized void addChap(int bookId, int chapter) {
        String path = PATH.getChapPathName(bookId, chapter);
        if (paths.contains(path)) {
            return;
        }
        ChapterDownloadManager.getInstance().requestChapter(bookId, chapter, 1);
        paths.add(path);
    }
}
