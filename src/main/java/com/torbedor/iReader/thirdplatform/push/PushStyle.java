package com.torbedor.iReader.thirdplatform.push;

import android.graphics.Color;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How a push notification looks: its style code (4 plain, 5 with pictures), optional text and
 * background colours, and the picture layouts with their buttons.
 */
public class PushStyle {

    /**
     * One layout of a styled notification: type 0 plain, 1 small picture, 2 big picture, 3 small
     * picture with a button.
     */
    public static class StyleItem {
        public int type;
        public String picUrl;
        public String leftButtonText;
        public String leftButtonUrl;
        public String rightButtonText;
        public String rightButtonUrl;
    }

    public String mPushStyle;
    public ArrayList<StyleItem> mStyles = new ArrayList<>();
    public String mTitleColor;
    public String mContentColor;
    public String mBackgroundColor;

    /**
     * Reads the push's "style" object; null leaves only the style code.
     */
    public static PushStyle parse(String pushStyle, JSONObject json) {
        PushStyle style = new PushStyle();
        style.mPushStyle = pushStyle;
        if (json == null) {
            return style;
        }
        style.mTitleColor = json.optString("titleColor", "");
        style.mContentColor = json.optString("contentColor", "");
        style.mBackgroundColor = json.optString("bgColor", "");
        JSONArray items = json.optJSONArray("items");
        int count = items == null ? 0 : items.length();
        for (int i = 0; i < count; i++) {
            JSONObject obj = items.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            StyleItem item = new StyleItem();
            item.type = obj.optInt("type", 0);
            item.picUrl = obj.optString("picUrl", "");
            item.leftButtonText = obj.optString("leftButtonText", "");
            item.leftButtonUrl = obj.optString("leftButtonUrl", "");
            item.rightButtonText = obj.optString("rightButtonText", "");
            item.rightButtonUrl = obj.optString("rightButtonUrl", "");
            style.mStyles.add(item);
        }
        return style;
    }

    /**
     * The title, content and background colours are all given.
     */
    public boolean hasStyleColor() {
        return !TextUtils.isEmpty(mTitleColor) && !TextUtils.isEmpty(mContentColor)
                && !TextUtils.isEmpty(mBackgroundColor);
    }

    public int getTitleColor() {
        return parseColor(mTitleColor);
    }

    public int getContentColor() {
        return parseColor(mContentColor);
    }

    public int getBackgroundColor() {
        return parseColor(mBackgroundColor);
    }

    private static int parseColor(String color) {
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (Exception e) {
            LOG.e(e);
            return Color.BLACK;
        }
    }
}
