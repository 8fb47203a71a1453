/*
 * Plain data holder: a group with id, name and type owns a list of items, each with id, name, type
 * and URL.
 */
package app.popup;

import java.util.ArrayList;

/**
 * Desc: 弹框组
 */
public class WindowGroup {
    public String groupId;
    public String groupName;
    public String groupType;
    /**
     * Nothing here creates the list, so it stays null until assigned.
     */
    public ArrayList<WindowGroupItem> items;

    public static class WindowGroupItem {
        public String itemId;
        public String itemName;
        public String itemType;
        public String itemUrl;
    }
}
