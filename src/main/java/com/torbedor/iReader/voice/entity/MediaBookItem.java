package com.torbedor.iReader.voice.entity;

/**
 * An audio book as the older versions kept it on disk; read to move it into the new store.
 */
public class MediaBookItem {
    public int mBookId;
    public String mBookName;
    public String mAuthor;
    public String mPlayer;
    public String mPicUrl;
    public int mChapterCount;
    public int mFreeChapterNum;
    /**
     * Chapters downloaded, and the bytes they take.
     */
    public int count;
    public long storageSpace;
}
