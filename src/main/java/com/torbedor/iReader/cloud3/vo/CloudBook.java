package com.torbedor.iReader.cloud3.vo;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import app.cloud.model.BaseBook;

/**
 * A book kept in the user's cloud shelf: id, name, author, type (mResType), latest chapter, when
 * it was updated, whether it is a serialised epub or a bought copy, and where it is on this
 * device, with its download state in the list (mDownStatus, 4 done).
 */
public class CloudBook extends BaseBook {

    public int mBookId;
    public String mFileName;
    public String mAuthor;
    public int mResType;
    public int mLastestCid;
    public long mUpdateTime;
    /**
     * 1 when the book is kept as a serialised epub.
     */
    public int mEpubSerial;
    /**
     * 1 when the user owns the book.
     */
    public int mIsAsset;
    /**
     * The ebk book this one is related to, 0 for none.
     */
    public int mRelEbkId;
    /**
     * 1 when it was deleted from the cloud.
     */
    public int mStatus;
    public int mDownStatus;
    public String mFilePath;

    private String mBookName;
    private String mPinYin;
    private String mPinYinAll;

    public boolean isEpubSerial() {
        return mEpubSerial == 1;
    }

    @Override
    public String getBookName() {
        return mBookName;
    }

    /**
     * Also works out the name's pinyin for sorting and search.
     */
    public void setBookName(String name) {
        mBookName = name;
        mPinYin = TextUtils.isEmpty(name) ? "" : core.getPinYinStr(name);
        mPinYinAll = null;
    }

    @Override
    public String getBookId() {
        return String.valueOf(mBookId);
    }

    @Override
    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    @Override
    public String getPinYin() {
        return mPinYin;
    }

    public String getPinYinALL() {
        if (mPinYinAll == null) {
            mPinYinAll = SearchLocalBookUtil.getPinYin(mBookName);
        }
        return mPinYinAll;
    }

    public void setPinYinAll(String pinYinAll) {
        mPinYinAll = pinYinAll;
    }

    @Override
    public long getTime() {
        return mUpdateTime;
    }

    /**
     * Same book when the ids match.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CloudBook && ((CloudBook) obj).mBookId == mBookId;
    }

    @Override
    public int hashCode() {
        return mBookId;
    }
}
