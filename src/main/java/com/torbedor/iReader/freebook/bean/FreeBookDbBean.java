package com.torbedor.iReader.freebook.bean;

/**
 * The stored free state of a book. The flags are stored as 0 for yes and 1 for no; time is when
 * the state was checked (ms).
 */
public class FreeBookDbBean {

    public int bookId;
    public int isFreeBook = 1;
    public int isAsset = 1;
    public int isTimeFree = 1;
    public long time;

    public boolean isFreeBook() {
        return isFreeBook == 0;
    }

    public boolean isAsset() {
        return isAsset == 0;
    }

    public boolean isTimeFree() {
        return isTimeFree == 0;
    }
}
