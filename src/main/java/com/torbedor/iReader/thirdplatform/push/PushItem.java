package com.torbedor.iReader.thirdplatform.push;

import org.json.JSONObject;

/**
 * One push message as the push channels deliver it.
 */
public class PushItem {

    /**
     * Style codes of mPushStyleData.mPushStyle: a plain notification, one with pictures.
     */
    public static final String STYLE_ONE = "4";
    public static final String STYLE_TWO = "5";

    public String mPushID;
    public String mPushTitle;
    public String mPushContent;
    public String mPushIconURL;
    /**
     * When the message stops being valid.
     */
    public String mPushInvaidTime;
    /**
     * What a tap does (an action code as text, e.g. "3" bookshelf, "7" refresh).
     */
    public String mPushAction;
    /**
     * On which networks it is shown.
     */
    public int mPushNet;
    public String mPushData;
    public String mPushCustomData;
    public String mPushExtralStr;
    public boolean mShowBadge;
    public PushStyle mPushStyleData;

    /**
     * pushStyle is the push's "type" field, style its "style" object.
     */
    public void setStyle(String pushStyle, JSONObject style) {
        mPushStyleData = PushStyle.parse(pushStyle, style);
    }

    @Override
    public String toString() {
        return "PushItem{id=" + mPushID + ", title=" + mPushTitle + ", content=" + mPushContent + ", action="
                + mPushAction + ", net=" + mPushNet + ", style=" + (mPushStyleData == null ? null : mPushStyleData.mPushStyle)
                + ", data=" + mPushData + "}";
    }
}
