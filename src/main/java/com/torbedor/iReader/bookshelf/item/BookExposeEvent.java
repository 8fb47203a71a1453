package com.torbedor.iReader.bookshelf.item;

/**
 * A book of the shelf that was shown to the user, kept until it is reported.
 */
public class BookExposeEvent {
    public int mBookId;
    public String mBookName;
    public int mBookSrc;
    public int mPosition;
}
