/*
 * Stand-in for a class of the native reading core (its library cannot be had here): what the core
 * reads from a book file's head - its name, author, type and ids, and what the book allows. A
 * plain text book has a name and type only; it is none of the publisher's own formats.
 */
package com.torbedor.iReader.JNI.runtime;

public class Book_Property {
    public String mBookName;
    public String mBookAuthor = "";
    public int mBookType;
    public int mBookId;
    public int mLayoutType;
    public boolean isFineBookNotFromEbk;

    public String getBookName() {
        return mBookName;
    }

    public String getBookAuthor() {
        return mBookAuthor;
    }

    public int getBookType() {
        return mBookType;
    }

    public int getBookId() {
        return mBookId;
    }

    /** 0 lets the reading config choose, 1 forbids vertical layout, 2 forces it. */
    public int getLayoutType() {
        return mLayoutType;
    }

    public int getBookMagazineId() {
        return 0;
    }

    public String getBookMagazineName() {
        return "";
    }

    public int getZYBookType() {
        return 0;
    }

    public int getCartoonPaintId() {
        return 0;
    }

    public boolean isOnline() {
        return false;
    }

    public boolean isZYEpub() {
        return false;
    }

    public boolean isZYEpubTrail() {
        return false;
    }

    public boolean isZYCartoon() {
        return false;
    }

    public boolean isZYMagazine() {
        return false;
    }

    public boolean canCopy() {
        return true;
    }

    public boolean canFanjianConversion() {
        return true;
    }

    public boolean canTextToSpeach() {
        return true;
    }
}
