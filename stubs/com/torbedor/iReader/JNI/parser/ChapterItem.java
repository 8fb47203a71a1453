/*
 * Stand-in for a class of the native reading core (its library cannot be had here): one entry of
 * a book's catalog, with its title, level and index.
 */
package com.torbedor.iReader.JNI.parser;

public class ChapterItem {
    public String mName;
    public int mId;
    public int mLevel;
    public boolean mMissing;

    public ChapterItem(String name) {
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
