package com.torbedor.iReader.read.Book;

import zalverel.cloud.CloudBookUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bookmark: the book's row id, the position and share of the book it marks, a piece of the
 * text there and when it was made. Its JSON form is the one the cloud sync reads back.
 */
public class BookMark {

    public long mID;
    public long mBookID;
    public String mBookUnique;
    public String mPositon;
    public float mPercent;
    public String mSummary;
    public long mDate;
    public int mStyle;

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uniquecheck", CloudBookUtils.buildPairKey(mBookUnique, mPositon));
        obj.put("marksummary", mSummary == null ? "" : mSummary);
        obj.put("markpostion", mPositon == null ? "" : mPositon);
        obj.put("markpercent", String.valueOf(mPercent));
        obj.put("markstyle", mStyle);
        obj.put("marktime", mDate);
        return obj;
    }
}
