/*
 * Shared integer codes for notice categories and tap actions, plus the intent extra key and
 * broadcast action strings used by the notice service.
 */
package app.notify;

public class NoticeConstants{
    /**
     * Category codes also serve as notification IDs in NoticeManager, so each category replaces
     * its own previous notification.
     */
    public static final int TYPE_SYSTEM = 1;
    public static final int TYPE_PERSON = 2;
    public static final int TYPE_OPERATING = 3;

    /**
     * Action codes choose how NoticeManager.showNotification builds the tap intent.
     */
    public static final int ACTION_PERSON = 1;
    public static final int ACTION_URL = 2;
    public static final int ACTION_SOFT_OPERATE = 3;
    public static final int ACTION_IN_APP = 4;
    public static final int ACTION_BOOK_UPDATE = 5;
    public static final int ACTION_SOFT_PAGE = 6;
    public static final int ACTION_SOFT_DOWN = 7;

    public static final String INTENT_EXTRA_NOTICE_ITEM = "INTENT_NOTICE_ITEM";

    public static final String ACTION_CLEAR = "com.torbedor.iReader.service.notice.clear";
    public static final String ACTION_REMOVE = "com.torbedor.iReader.service.notice.remove";
    public static final String ACTION_ADD = "com.torbedor.iReader.service.notice.add";

}
