package com.torbedor.iReader.voice.entity;

/**
 * The books that go with a book (its audio edition, its paper and fine editions), as the server
 * told them; kept for a day.
 */
public class Relation {

    public static final long VALID_TIME = 24 * 60 * 60 * 1000L;
    /**
     * relationBookType: the editions match chapter by chapter.
     */
    public static final int TYPE_BY_CHAPTER = 1;

    public long id = -1;
    public int bookId;
    public int relationBookId;
    public int relationFineBookId;
    public int relationBookType;
    public int relationType;
    public String relationListener;
    /**
     * When it was told, in milliseconds.
     */
    public long time;

    public boolean isValid() {
        return relationBookId > 0 || relationFineBookId > 0;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - time > VALID_TIME;
    }

    public boolean isRelationByChapter() {
        return relationBookType == TYPE_BY_CHAPTER;
    }
}
