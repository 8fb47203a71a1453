package com.torbedor.iReader.sign;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One card of the bookshelf header. mDataType says which: 0 book digest, 1 calendar, 2 channel
 * books, 3 single book, 4 new-user activity, 5 activity info, 6 live streamer. The default card
 * (isDefault) shows a fixed text, or an empty or error page (defaultType 1, 2).
 */
public class DigestData {

    public String mID = "";
    public int mDataType;
    public String mCardTitle = "";
    public String mName = "";
    public String mDigest = "";
    public String mPic = "";
    /**
     * When the card stops being shown (server time, text).
     */
    public String mEndTime = "";
    public boolean isDefault;
    public int defaultType;

    public SignData.SignAction sign;
    public SignData.SignAction task;

    public BookShelfHeaderRecData mBookShelfHeaderRecData;
    public CalendarBean mCalendar;
    public BookShelfRecInfo mBookShelfRecInfo;
    public BookShelfRecInfo mBookShelfRecStreamer;
    public BookShelfManorInfo mBookShelfManorInfo;
    public IntelligentRecData mIntelligentRecData;

    /**
     * Books recommended on a channel card (type is the channel).
     */
    public static class BookShelfHeaderRecData {
        public String id;
        public String type;
        public String name;
        public RecBook book;
        public List<RecBook> books;
    }

    public static class RecBook {
        public int id;
        public String bookName;
        public String author;
        public String pic;
        public String url;
    }

    /**
     * The user's manor (game) card; sex of the user's figure.
     */
    public static class BookShelfManorInfo {
        public int sex;
        public String url;
    }

    /**
     * The text of a recommendation chosen for the user.
     */
    public static class IntelligentRecData {
        public String desc;
    }

    public String getId() {
        return mID;
    }

    public String getTitle() {
        return mCardTitle;
    }

    /**
     * Reads the digest list answer ({"code":0,"body":{"list":[...]}}, or body as the list).
     * Returns null for a failed answer.
     */
    public static List<DigestData> parseBookDigestList(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(content);
            if (root.optInt("code", -1) != 0) {
                return null;
            }
            JSONArray array = root.optJSONArray("body");
            if (array == null) {
                JSONObject body = root.optJSONObject("body");
                array = body == null ? null : body.optJSONArray("list");
            }
            List<DigestData> list = new ArrayList<>();
            int count = array == null ? 0 : array.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(parse(item));
                }
            }
            return list;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    private static DigestData parse(JSONObject item) {
        DigestData data = new DigestData();
        data.mID = item.optString("id");
        data.mDataType = item.optInt("dataType");
        data.mCardTitle = item.optString("cardTitle");
        data.mName = item.optString("name");
        data.mDigest = item.optString("digest");
        data.mPic = item.optString("pic");
        data.mEndTime = item.optString("endTime");
        JSONObject sign = item.optJSONObject("sign");
        if (sign != null) {
            data.sign = new SignData.SignAction(sign.optString("url"), sign.optInt("gift"));
        }
        JSONObject task = item.optJSONObject("task");
        if (task != null) {
            data.task = new SignData.SignAction(task.optString("url"), task.optInt("gift"));
        }
        data.mBookShelfHeaderRecData = bean(item, "bookShelfHeaderRecData", BookShelfHeaderRecData.class);
        data.mCalendar = bean(item, "calendar", CalendarBean.class);
        data.mBookShelfRecInfo = bean(item, "bookShelfRecInfo", BookShelfRecInfo.class);
        data.mBookShelfRecStreamer = bean(item, "bookShelfRecStreamer", BookShelfRecInfo.class);
        data.mBookShelfManorInfo = bean(item, "bookShelfManorInfo", BookShelfManorInfo.class);
        data.mIntelligentRecData = bean(item, "intelligentRecData", IntelligentRecData.class);
        return data;
    }

    private static <T> T bean(JSONObject item, String key, Class<T> type) {
        JSONObject obj = item.optJSONObject(key);
        return obj == null ? null : JSON.parseObject(obj.toString(), type);
    }
}
