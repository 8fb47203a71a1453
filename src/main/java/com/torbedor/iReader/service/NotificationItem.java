package com.torbedor.iReader.service;

import java.io.Serializable;

/**
 * One notice to post in the notification bar: title, text, what a tap does (action code and
 * address), the notification id, and extra data of the notice.
 */
public class NotificationItem implements Serializable {

    public int mID;
    public String mTitle;
    public String mMsg;
    public int mAction;
    public String mActionURL;
    public String mOther;

    public NotificationItem(String title, String msg, int action, String actionUrl) {
        mTitle = title;
        mMsg = msg;
        mAction = action;
        mActionURL = actionUrl;
    }
}
