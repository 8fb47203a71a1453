package com.torbedor.iReader.plugin.search;

/**
 * A book of the shelf as the search plugin lists it.
 */
public class LocalSearchBookInfo {
    public long mID;
    public int mBookId;
    public String mBookName;
    public String mBookAuth;
    public String mBookPath;
    public String mCoverPath;
    public int mType;
    /**
     * Download state as the plugins count it: 4 when the book is complete.
     */
    public int mDownloadStatus;
    public float mDownloadPercent;
}
