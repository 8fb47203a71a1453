/*
 * Serializable holder for one entry's display fields plus a nested book and share payload.
 * parseCalendarBean unwraps a response envelope with org.json and maps its inner data object onto
 * the fields by name with fastjson.
 */
package com.torbedor.iReader.sign;

import com.alibaba.fastjson.JSON;

import app.util2.StringUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class CalendarBean implements Serializable {

    public String day;
    public String title;
    public String desc;
    public String image;
    public String textColor;
    public String type;
    public String yearMonth;
    public String calendar;
    public Book book;
    public ShareInfo shareData;

    // 是否已加载错误
    public boolean isLoadError;

    /**
     * The book of the day.
     */
    public static class Book implements Serializable {
        public String id;
        public String name;
        public String author;
        public String image;
        public String url;
    }

    /**
     * What sharing the day's card sends.
     */
    public static class ShareInfo implements Serializable {
        public String title;
        public String desc;
        public String image;
        public String url;
    }

    public static CalendarBean parseCalendarBean(String json) {
        CalendarBean bean = null;
        try {
            JSONObject object = new JSONObject(json);
            // optInt returns 0 when code is absent, so a response without it counts as success.
            int code = object.optInt("code");
            // The body is parsed before code is checked, so a missing or malformed body throws
            // even for a nonzero code.
            JSONObject body = new JSONObject(object.optString("body"));
            if (code == 0) {
                String data = body.optString("data");
                if (!StringUtils.isNullString(data)) {
                    bean = JSON.parseObject(data, CalendarBean.class);
                }
            }
        } catch (Exception e) {
        }
        return bean;
    }
}
