package com.torbedor.iReader.read.statistic.bean;

/**
 * A row of the read-count table: what of one chapter of one book one user has read, kept as
 * BASE64 of a byte per part of the chapter.
 */
public class ReadCountInfo {
    public long mId = -1;
    public int mType;
    public String mUserName;
    public int mBookId;
    public int mChapId;
    public int mChapWordCount;
    public String mData;
}
