package com.torbedor.iReader.cloud3.vo;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The notes of one book kept in the cloud: the book (its unique key, name, type), how many
 * highlight notes, bookmarks and page notes it has, where the user read up to, and when it
 * changed.
 */
public class NoteBook implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mUnique;
    public String mBookName;
    public int mBookType;
    public long mLastUpdateTime;
    public int mNotenums;
    public int mMarknums;
    public int mScaleNotenums;
    public int mTotalNoteNum;
    public float mReadpercent;
    public String mReadpostion;
    /**
     * The list was opened to edit (delete) notes.
     */
    public boolean mEdit;

    /**
     * Fills the fields from one entry of the cloud restore answer.
     */
    public void parser(JSONObject item) {
        mUnique = item.optString("unique");
        mBookName = item.optString("bookName");
        mBookType = item.optInt("bookType");
        mLastUpdateTime = item.optLong("lastUpdateTime");
        mNotenums = item.optInt("notenums");
        mMarknums = item.optInt("marknums");
        mScaleNotenums = item.optInt("scaleNotenums");
        mTotalNoteNum = item.optInt("totalNoteNum", mNotenums + mMarknums + mScaleNotenums);
        mReadpercent = (float) item.optDouble("readpercent", 0);
        mReadpostion = item.optString("readposition");
    }
}
