package zalverel.history;

/**
 * The shelf ids of the books opened in the reader since the app started, the newest last.
 */
public class ReadHistory {

    private static final ReadHistory INSTANCE = new ReadHistory();

    public final java.util.ArrayList<Long> bookIds = new java.util.ArrayList<>();

    public static ReadHistory getInstance() {
        return INSTANCE;
    }

    /** An id opened before moves to the end. */
    public synchronized void recordBook(long bookId) {
        bookIds.remove(Long.valueOf(bookId));
        bookIds.add(bookId);
    }
}
