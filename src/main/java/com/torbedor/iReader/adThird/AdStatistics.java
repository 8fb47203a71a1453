package com.torbedor.iReader.adThird;

import android.text.TextUtils;

import com.torbedor.iReader.read.Book.BookItem;

import analytics.AnalyticsTracker;

import org.json.JSONObject;

/**
 * Analytics events of the reader: menu actions, item clicks, the listen entry and adding a book
 * to the shelf. Each goes to the analytics collection with the session id.
 */
public class AdStatistics {

    public static final String EVENT_CLICK_ITEM = "click_Item";
    public static final String EVENT_MENU_CLICK = "read_menu_click";
    public static final String EVENT_ADD_SHELF = "add_bookshelf";
    public static final String EVENT_EXPOSE = "element_show";

    public static void trackEvent(String event, JSONObject properties) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        JSONObject props = properties == null ? new JSONObject() : properties;
        try {
            props.put("session_id", AdSession.getSessionId());
        } catch (Exception ignore) {
        }
        AnalyticsTracker.track(event, props);
    }

    /**
     * A menu entry of the reader was used: block is the menu, name the entry.
     */
    public static void trackMenuAction(int bookId, String resType, String block, String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("book_id", String.valueOf(bookId));
            json.put("res_type", resType);
            json.put("block", block);
            json.put("button", name);
        } catch (Exception ignore) {
        }
        trackEvent(EVENT_MENU_CLICK, json);
    }

    public static void onMenuClick(int bookId, Object chapterId, String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("book_id", String.valueOf(bookId));
            json.put("chapter_id", String.valueOf(chapterId));
            json.put("button", name);
        } catch (Exception ignore) {
        }
        trackEvent(EVENT_MENU_CLICK, json);
    }

    /**
     * A click on an item: page title and name, the item, and extra properties (may be null).
     */
    public static void trackClickItem(String event, String title, String page, String item, JSONObject extra) {
        JSONObject json = extra == null ? new JSONObject() : extra;
        try {
            json.put("title", title);
            json.put("page", page);
            json.put("button", item);
        } catch (Exception ignore) {
        }
        trackEvent(event, json);
    }

    public static void onTtsFloatClick() {
        trackClickItem(EVENT_CLICK_ITEM, "听书悬浮窗", "阅读页", "听书悬浮窗", null);
    }

    public static void onListenEntryShow() {
        JSONObject json = new JSONObject();
        try {
            json.put("page", "阅读页");
            json.put("content", "听书入口");
        } catch (Exception ignore) {
        }
        trackEvent(EVENT_EXPOSE, json);
    }

    public static void onListenEntryClick() {
        trackClickItem(EVENT_CLICK_ITEM, "听书入口", "阅读页", "听书", null);
    }

    public static void trackAddShelf(BookItem book, boolean success, String from) {
        JSONObject json = new JSONObject();
        try {
            if (book != null) {
                json.put("book_id", String.valueOf(book.mBookID));
                json.put("book_name", book.mName);
            }
            json.put("is_success", success);
            json.put("add_way", from);
        } catch (Exception ignore) {
        }
        trackEvent(EVENT_ADD_SHELF, json);
    }
}
