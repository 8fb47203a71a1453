/*
 * Stand-in for a class of the native reading core (its library cannot be had here): a catalog
 * entry of an ebk3 book, read from its chapter list.
 */
package com.torbedor.iReader.JNI.parser;

public class EBK3ChapterItem extends ChapterItem {
    public int mWordCount;
    public int mEditVersion;
    public boolean mDeleted;

    public EBK3ChapterItem(String name) {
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
