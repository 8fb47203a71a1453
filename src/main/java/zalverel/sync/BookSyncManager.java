package zalverel.sync;

/**
 * Which book the backup database is being opened for; an empty name when none is.
 */
public class BookSyncManager {

    private static final BookSyncManager INSTANCE = new BookSyncManager();

    public String currentBook = "";

    public static BookSyncManager getInstance() {
        return INSTANCE;
    }

    public void setCurrentBook(String book) {
        currentBook = book == null ? "" : book;
    }
}
