package com.torbedor.iReader.Platform.Share;

import java.util.HashMap;
import java.util.Map;

/**
 * A plain text share: title, content and summary. mPos and mMsgType say where in the app and what
 * kind of thing was shared, mAttract carries the caller's extra attributes; all three go into the
 * share report. mEnum is set to the platform when the share is sent.
 */
public class MessageReq {
    public ShareEnum mEnum = ShareEnum.NONE;
    public String mTitle;
    public String mContent;
    public String mSummary;
    public String mPos;
    public String mMsgType;
    public String mAttract;
    /** false asks for the edit step (status 8) before an authorized platform sends */
    public boolean isHideEdit = true;

    public MessageReq(String title, String content, String summary, String pos, String msgType) {
        mTitle = title;
        mContent = content;
        mSummary = summary;
        mPos = pos;
        mMsgType = msgType;
    }

    public void add(String attract) {
        mAttract = attract;
    }

    /**
     * Parameters of the share report. Null values are sent as "", so the map can be signed.
     */
    public Map<String, String> getAttractMap(String loginName, String appId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("usr", valueOf(loginName));
        map.put("appId", valueOf(appId));
        map.put("channel", ShareUtil.getShareType(mEnum));
        map.put("type", valueOf(mMsgType));
        map.put("pos", valueOf(mPos));
        map.put("attr", valueOf(mAttract));
        return map;
    }

    private static String valueOf(String str) {
        return str == null ? "" : str;
    }
}
