package com.torbedor.iReader.read.statistic.bean;

/**
 * A row of the read-time table: one day of reading of one book by one user, the minutes read kept
 * as BASE64 of a byte per minute.
 */
public class ReadTimeInfo {
    public long mId = -1;
    public int mType;
    public String mUserName;
    public int mBookId;
    public String mFormatDate;
    public String mData;
}
