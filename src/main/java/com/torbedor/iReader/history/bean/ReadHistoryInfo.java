/*
 * Holds one reading-history entry: the book's id, name, author and cover URL, its resource type,
 * the last chapter index and name, the reading position, a timestamp and UI flags. It is built
 * either from a BookItem plus the current reading state or from a Parcel. getChapterTitle and
 * getChapterNum build a display title when no chapter name is stored, and the resource type
 * decides whether the stored index is shifted by one. Parceling writes and reads the same fields
 * in the same order. mChapterName, mStatus, mStartReadTime, mDownStatus and mSelect are not
 * parceled, so after a round trip they hold their defaults.
 */
package com.torbedor.iReader.history.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torbedor.iReader.read.Book.BookItem;

public class ReadHistoryInfo implements Parcelable {
    /**
     * It stays -1 unless other code sets it, and it is parceled as is.
     */
    public long mId = -1;
    public int mBookId;
    public String mBookName;
    public String mAuthor;
    public int mResType;
    public int mLastestCid;
    public String mChapterName;
    public long mDate;
    public String mPicUrl;
    public String mPosition;
    public boolean mIsInBookShelf;

    public String mStatus;

    public String mStartReadTime;

    public String getFilePath() {
        return mFilePath;
    }

    public String mFilePath;

    public void setFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    // 下载状态
    public int mDownStatus = 0;

    public boolean mSelect;

    /**
     * If bookItem is null, every field keeps its default, including mDate = 0. A resType of -1
     * means the book's own type is used.
     */
    public ReadHistoryInfo(BookItem bookItem, int currentChapIndex, String position, int resType, String
            chapterName) {
        if (bookItem != null) {
            mBookId = bookItem.mBookID;
            mBookName = bookItem.mName;
            mAuthor = bookItem.mAuthor;

            if (resType != -1) {
                mResType = resType;
            } else {
                mResType = bookItem.mType;
            }
            mPicUrl = bookItem.mPicUrl;
            mLastestCid = currentChapIndex;
            mChapterName = chapterName;
            mPosition = position;
            mDate = System.currentTimeMillis();
        }
    }

    public boolean isTrueStatus(){
        // A null status counts as true, as does any value starting with "true".
        return mStatus == null || mStatus.startsWith("true");
    }

    public boolean isFalseTrueStatus(){
        // These are prefix checks, so "false#true" followed by any suffix matches here. Neither
        // false check matches null.
        return mStatus != null && mStatus.startsWith("false#true");
    }

    public boolean isFalseFalseStatus(){
        return mStatus != null && mStatus.startsWith("false#false");
    }



    public ReadHistoryInfo() {
    }

    public String getChapterTitle() {

        if (TextUtils.isEmpty(mChapterName)) {
            // Type 28 uses the 话 suffix and other types use 章. For example, type 0 with
            // mLastestCid 4 and no name gives 第5章.
            return mResType == 28 ? "第" + getChapterNum() +
                    "话" : "第" + getChapterNum() + "章";
        } else {
            return mChapterName;
        }

    }

    // Resource types 26, 27 and 28 keep the chapter number as stored; others are zero-based.
    public int getChapterNum() {
        if (mResType == 27 || mResType == 26 || mResType == 28) {
            return mLastestCid;
        }
        // Any index below 0 is clamped to chapter 1. For example, -1 + 1 = 0, which becomes 1, and
        // 4 gives 5.
        int num = mLastestCid + 1;
        return (num < 1) ? 1 : num;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly, since the fields are read back by
        // position.
        dest.writeLong(this.mId);
        dest.writeInt(this.mBookId);
        dest.writeString(this.mBookName);
        dest.writeString(this.mAuthor);
        dest.writeInt(this.mResType);
        dest.writeInt(this.mLastestCid);
        dest.writeLong(this.mDate);
        dest.writeString(this.mPicUrl);
        dest.writeString(this.mPosition);
        dest.writeByte(this.mIsInBookShelf ? (byte) 1 : (byte) 0);
        dest.writeString(this.mFilePath);
    }

    public ReadHistoryInfo(Parcel in) {
        this.mId = in.readLong();
        this.mBookId = in.readInt();
        this.mBookName = in.readString();
        this.mAuthor = in.readString();
        this.mResType = in.readInt();
        this.mLastestCid = in.readInt();
        this.mDate = in.readLong();
        this.mPicUrl = in.readString();
        this.mPosition = in.readString();
        this.mIsInBookShelf = in.readByte() != 0;
        this.mFilePath = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays from a Parcel. It delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ReadHistoryInfo> CREATOR = new Parcelable
            .Creator<ReadHistoryInfo>() {
        @Override
        public ReadHistoryInfo createFromParcel(Parcel source) {
            return new ReadHistoryInfo(source);
        }

        @Override
        public ReadHistoryInfo[] newArray(int size) {
            return new ReadHistoryInfo[size];
        }
    };
}
