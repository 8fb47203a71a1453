package zalverel.backup;

import app.reader.model.BookHolder;
import app.velvalor.DownloadRestoreManager;

/**
 * The downloads of cloud books brought back to the shelf: they run in DownloadRestoreManager,
 * keyed by the path of the book's file.
 */
public class DownloadManager {

    public static DownloadManager instance;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * The key (file path) of the book's download, or null when the book has none.
     */
    public String findTaskId(BookHolder book) {
        if (book == null) {
            return null;
        }
        String path = book.getOrCreateBookPath();
        return DownloadRestoreManager.getInstance().containsTask(path) ? path : null;
    }

    /**
     * Stops the download and drops it.
     */
    public void removeTask(String filePathName) {
        DownloadRestoreManager.getInstance().cancelTask(filePathName);
    }
}
