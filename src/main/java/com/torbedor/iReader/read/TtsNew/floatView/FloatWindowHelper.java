package com.torbedor.iReader.read.TtsNew.floatView;

/**
 * Keeps what the floating read-aloud window shows: the book, its type and the player's status.
 */
public class FloatWindowHelper {

    private static FloatWindowHelper sInstance;

    public int mBookId;
    public int mBookType;
    public int mStatus;
    public int mSource;
    public String mBookName;

    public static synchronized FloatWindowHelper getInstance() {
        if (sInstance == null) {
            sInstance = new FloatWindowHelper();
        }
        return sInstance;
    }

    public void onStatusChange(int bookId, int bookType, int status, int source, String bookName) {
        mBookId = bookId;
        mBookType = bookType;
        mStatus = status;
        mSource = source;
        mBookName = bookName;
    }
}
