/*
 * Stand-in for a class of the native reading core (its library cannot be had here): a position
 * in a book as chapter, block and offset; its text form is "chapter,block,offset".
 */
package com.torbedor.iReader.JNI.parser;

public class Positon {
    public int mChapIndex;
    public int mStreamBlockIndex;
    public int mOffset;

    /** Orders positions: chapter first, then block, then offset. */
    public long getPositionLong() {
        return ((long) mChapIndex << 40) | ((long) (mStreamBlockIndex & 0xfffff) << 20) | (mOffset & 0xfffff);
    }

    public String getPositionString() {
        return mChapIndex + "," + mStreamBlockIndex + "," + mOffset;
    }
}
