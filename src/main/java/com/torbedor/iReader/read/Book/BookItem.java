package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A book on the shelf as the book table stores it: its file, name, type, reading place and
 * download state. mID is the row id, mBookID the store's id of the book (0 for a local file).
 */
public class BookItem {

    public long mID = -1;
    public int mBookID;
    public String mName;
    public String mFile;
    public int mType;
    public String mCoverPath;
    public boolean mIsUserDefCover;
    public String mCharset;
    public String mPinYin;
    public String mPinYinAll;
    public String mAuthor;
    public String mISBN;
    public String mPublisher;
    public String mDRMToken;
    public String mClass;
    public String mTags;
    public String mPicUrl;

    public String mReadPosition;
    public float mReadPercent;
    public long mReadTime;
    public String mReadSumary;
    public int mReadZoom;
    public float mReadOffsetX;
    public float mReadOffsetY;
    public String mLastPageTitle;
    public long mLastUpdateDate;

    public int mBookSrc;
    public int mBookOverStatus;
    public int mNewChapCount;
    public int mChapterCount;
    public int mAutoOrder;

    public int mDownStatus;
    public int mDownTotalSize;
    public String mDownUrl;

    public boolean mIsDeleteable = true;
    public int mShelfOrderWeight;
    public boolean mShelfHide;

    public int mResourceId;
    public String mResourceName;
    public int mResourceType;
    public int mResourceVersion;

    public BookItem() {
    }

    /** A book for a file, named after the file without its extension. */
    public BookItem(String path) {
        mFile = path;
        mName = nameOf(path);
    }

    private static String nameOf(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Moves the book to a renamed file. */
    public void setFileName(String path) {
        mFile = path;
    }

    /** Marks the book as read now. */
    public void setLastDate() {
        mReadTime = System.currentTimeMillis();
    }

    /** The book is finished (no more chapters to come). */
    public boolean isEnd() {
        return mBookOverStatus == 1;
    }

    /** Resource type 1 is a magazine issue. */
    public boolean isMagazine() {
        return mResourceType == 1;
    }

    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", mID);
            obj.put("bookId", mBookID);
            obj.put("name", mName);
            obj.put("path", mFile);
            obj.put("type", mType);
            obj.put("author", mAuthor);
            obj.put("coverPath", mCoverPath);
            obj.put("readPosition", mReadPosition);
            obj.put("readPercent", (double) mReadPercent);
            obj.put("readTime", mReadTime);
            obj.put("bookSrc", mBookSrc);
            obj.put("downStatus", mDownStatus);
            obj.put("resourceId", mResourceId);
            obj.put("resourceName", mResourceName);
            obj.put("resourceType", mResourceType);
        } catch (JSONException e) {
            LOG.e(e);
        }
        return obj.toString();
    }
}
