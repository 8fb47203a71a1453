package analytics;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.sign.SignData;

import java.util.Map;

/**
 * Click, show and exposure statistics of the shelf, the reader and their pop-ups. Each report is
 * one BEvent with the fields of what was clicked or shown.
 */
public class EventReporter {

    public static final String PAGE_BOOKSHELF = "bookshelf";
    public static final String PAGE_READ = "read";

    private static ArrayMap<String, String> map(String page, String resType, String resId, String resName) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("page_type", page);
        map.put("cli_res_type", resType);
        map.put("cli_res_id", resId == null ? "" : resId);
        map.put("cli_res_name", resName == null ? "" : resName);
        return map;
    }

    private static void putAll(ArrayMap<String, String> map, Map<String, String> extra) {
        if (extra != null) {
            map.putAll(extra);
        }
    }

    // ---- common fields ----

    /** Adds the fields every report of a block carries: the block and the page. */
    public static void addCommonParams(Map<String, String> ext, String block) {
        ext.put("block", block);
        ext.put("page_type", PAGE_BOOKSHELF);
    }

    /** Adds the position of a click: the block it happened in. */
    public static void putPosition(Map<String, String> pos, String block) {
        pos.put("pos", block);
    }

    /** The resource type of a shelf book for exposure reports: local file or store book. */
    public static String resolveResType(int bookSrc) {
        return bookSrc == 0 ? "local" : "bk";
    }

    // ---- shelf ----

    public static void report(String resType, String resId) {
        BEvent.event("shelf_click", map(PAGE_BOOKSHELF, resType, resId, ""));
    }

    public static void report(String resType, String resId, String resName, String block, String blockName,
                              String action) {
        ArrayMap<String, String> map = map(PAGE_BOOKSHELF, resType, resId, resName);
        map.put("block_type", block);
        map.put("block_name", blockName);
        map.put("action", action);
        BEvent.event("shelf_click", map);
    }

    public static void reportClick(String resType, String resId, String resName, String block, String blockName,
                                   String action) {
        report(resType, resId, resName, block, blockName, action);
    }

    public static void reportBookEvent(String resType, String bookId, String bookName, String block, String blockName,
                                       String action) {
        report(resType, bookId, bookName, block, blockName, action);
    }

    public static void reportEvent(String resType, String value, String block, String blockName) {
        report(resType, value, "", block, blockName, "click");
    }

    public static void reportRemindTag(String bookId, String bookName) {
        BEvent.event("shelf_remind_tag", map(PAGE_BOOKSHELF, "bk", bookId, bookName));
    }

    public static void reportShelfAnimation(boolean open) {
        ArrayMap<String, String> map = map(PAGE_BOOKSHELF, "animation", "", "");
        map.put("open", open ? "1" : "0");
        BEvent.event("shelf_animation", map);
    }

    public static void reportPushStatus(Map<String, String> status) {
        ArrayMap<String, String> map = map(PAGE_BOOKSHELF, "push", "", "");
        putAll(map, status);
        BEvent.event("push_status", map);
    }

    public static void reportVideoExposure(int videoId) {
        BEvent.event("shelf_video_expose", map(PAGE_BOOKSHELF, "video", String.valueOf(videoId), ""));
    }

    public static void reportStreamer(String streamerId, String roomId, String series) {
        ArrayMap<String, String> map = map(PAGE_BOOKSHELF, "streamer", streamerId, "");
        map.put("room_id", roomId);
        map.put("series", series);
        BEvent.event("shelf_streamer", map);
    }

    public static void reportRecInfo(String title, String subTitle) {
        ArrayMap<String, String> map = map(PAGE_BOOKSHELF, "rec_info", "", title);
        map.put("sub_title", subTitle);
        BEvent.event("shelf_rec_info", map);
    }

    // ---- sign-in events scrolling on the shelf ----

    public static void reportShown(SignData.SignEvent event) {
        BEvent.event("shelf_sign_event_show", map(PAGE_BOOKSHELF, "sign_event", String.valueOf(event.type), ""));
    }

    public static void reportClick(String resId, String resName, SignData.SignEvent event) {
        ArrayMap<String, String> map = map(PAGE_BOOKSHELF, "sign_event", resId, resName);
        map.put("event_type", String.valueOf(event.type));
        BEvent.event("shelf_sign_event_click", map);
    }

    // ---- shelf recommendations ----

    public static void reportBookClick(ShelfRecBookData.BooksBean book) {
        ArrayMap<String, String> map = map(PAGE_BOOKSHELF, "bk", "", "");
        map.put("url", book.getUrl());
        BEvent.event("shelf_rec_book_click", map);
    }

    public static void reportReadClick(ShelfRecBookData.BooksBean book) {
        ArrayMap<String, String> map = map(PAGE_BOOKSHELF, "read", "", "");
        map.put("url", book.getUrl());
        BEvent.event("shelf_rec_read_click", map);
    }

    public static void reportBookListClick(ShelfRecBookData data) {
        ArrayMap<String, String> map = map(PAGE_BOOKSHELF, "book_list", "", "");
        map.put("view_type", String.valueOf(data.getViewType()));
        BEvent.event("shelf_rec_list_click", map);
    }

    public static void reportMoreBookClick(ShelfRecBookData data) {
        ArrayMap<String, String> map = map(PAGE_BOOKSHELF, "more", "", "");
        map.put("view_type", String.valueOf(data.getViewType()));
        BEvent.event("shelf_rec_more_click", map);
    }

    // ---- recommendations at a chapter's end ----

    private static ArrayMap<String, String> chapterRec(String bookName, ChapterRec.LocalBookRecommendBean.BooksBean book,
                                                       Map<String, String> extra) {
        ArrayMap<String, String> map = map(PAGE_READ, "bk", String.valueOf(book.getId()), bookName);
        putAll(map, extra);
        return map;
    }

    public static void reportAddShelf(String bookName, ChapterRec.LocalBookRecommendBean.BooksBean book,
                                      Map<String, String> extra) {
        BEvent.event("chap_rec_add_shelf", chapterRec(bookName, book, extra));
    }

    public static void reportAddShelfResult(String bookId, String bookName, ChapterRec.LocalBookRecommendBean.BooksBean book) {
        ArrayMap<String, String> map = chapterRec(bookName, book, null);
        map.put("book_id", bookId);
        BEvent.event("chap_rec_add_shelf_result", map);
    }

    public static void reportMoreClick(String bookName, ChapterRec.LocalBookRecommendBean.BooksBean book,
                                       Map<String, String> extra) {
        BEvent.event("chap_rec_more", chapterRec(bookName, book, extra));
    }

    public static void reportDetailClick(String bookName, ChapterRec.LocalBookRecommendBean.BooksBean book,
                                         Map<String, String> extra) {
        BEvent.event("chap_rec_detail", chapterRec(bookName, book, extra));
    }

    public static void reportRecReasonClick(String bookName, ChapterRec.LocalBookRecommendBean.BooksBean book,
                                            Map<String, String> extra) {
        BEvent.event("chap_rec_reason", chapterRec(bookName, book, extra));
    }

    public static void reportTagClick(String bookName, ChapterRec.LocalBookRecommendBean.BooksBean book,
                                      ChapterRec.LocalBookRecommendBean.BooksBean.TagsBean tag, String position,
                                      Map<String, String> extra) {
        ArrayMap<String, String> map = chapterRec(bookName, book, extra);
        map.put("tag", String.valueOf(tag));
        map.put("pos", position);
        BEvent.event("chap_rec_tag", map);
    }

    // ---- rest reminder ----

    public static void reportRestMinderShow(String bookName, String bookId) {
        BEvent.event("rest_minder_show", map(PAGE_READ, "rest", bookId, bookName));
    }

    public static void reportRestMinderClick(String bookName, String bookId, String checked) {
        ArrayMap<String, String> map = map(PAGE_READ, "rest", bookId, bookName);
        map.put("checked", checked);
        BEvent.event("rest_minder_click", map);
    }
}
