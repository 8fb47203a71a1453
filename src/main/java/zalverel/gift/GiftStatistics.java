package zalverel.gift;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.HashMap;

/**
 * Statistics of the gift feature in the reader: the entry shown and opened, the send dialog and
 * the gifts sent.
 */
public class GiftStatistics {

    private static HashMap<String, String> book(String bookId, String bookName) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("bid", bookId);
        map.put("bname", bookName == null ? "" : bookName);
        return map;
    }

    /** The gift entry at a chapter's end was shown; id is the chapter's gift id. */
    public static void reportShow(int bookId, String bookName, String id) {
        HashMap<String, String> map = book(String.valueOf(bookId), bookName);
        map.put("id", id);
        BEvent.event("gift_show", map);
    }

    public static void reportGiftEntry(String bookId, String bookName) {
        BEvent.event("gift_entry_click", book(bookId, bookName));
    }

    public static void logGiftOpen(String bookId, String bookName) {
        BEvent.event("gift_open", book(bookId, bookName));
    }

    public static void reportSendGiftDialog(String bookId, String bookName) {
        BEvent.event("gift_send_dialog", book(bookId, bookName));
    }

    /** A gift was sent; where tells from which place. */
    public static void reportSendGift(String bookId, String bookName, String where) {
        HashMap<String, String> map = book(bookId, bookName);
        map.put("where", where);
        BEvent.event("gift_send", map);
    }
}
