/*
 * Stand-in for a class of the native reading core (its library cannot be had here): a catalog
 * entry of a serialized EPUB book, with the files of the chapter and their word counts and sizes
 * (";"-separated).
 */
package com.torbedor.iReader.JNI.parser;

public class SerialEpubChapterItem extends ChapterItem {
    public int mWordCount;
    public int mEditVersion;
    public boolean mDeleted;
    public String mChapFiles;
    public String mChapWords;
    public String mChapSizes;

    public SerialEpubChapterItem(String name) {
        super(name);
    }

    public int getChapIndex() {
        return mId;
    }

    public int getEditVersion() {
        return mEditVersion;
    }

    public boolean isDeleted() {
        return mDeleted;
    }
}
