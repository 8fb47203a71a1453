/*
 * Builds analytics payloads for the comic download screens and hands each one straight to BEvent,
 * as a click event or a show event, always with true and null as the other two arguments. Every
 * method makes a fresh map and fills page_type and a cli_res_type naming the action. Most also
 * fill page_name and page_key. Nothing is shared between calls and no call order matters. Methods
 * that take an int book id use an Object-valued map, so the id is stored boxed. Four methods also
 * add a biz_type chosen from the numeric business type.
 */
package app.cartoon.stat;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

public class DownloadEvents {

    /**
     * Logs a click on an item in the downloaded-chapters page. page_key carries the page id as a
     * string and cli_res_id carries the book id as a boxed Integer, so the map is declared with
     * Object values rather than String.
     */
    public static void clickDownloadedChapterContent(String p_id, int bookid) {
        ArrayMap eventMap = new ArrayMap<String, Object>();
        eventMap.put("page_type", "downloaded");
        eventMap.put("page_name", "漫画已下载章节页");
        eventMap.put("page_key", p_id);
        eventMap.put("cli_res_type", "content");
        eventMap.put("cli_res_id", bookid);
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * Unlike clickBatchDownloadPage, which reports the same cli_res_type downloading, this variant
     * sends no page_name and may add biz_type. Only that difference in keys tells the two events
     * apart.
     */
    public static void clickBatchDownloading(int xdd_biz_type, int bookid) {
        ArrayMap eventMap = new ArrayMap<String, Object>();
        // Only 27 and 26 are mapped. Any other value leaves biz_type out of the map entirely
        // rather than sending an empty value.
        if (27 == xdd_biz_type) {
            eventMap.put("biz_type", "knowledge_pay");
        } else if (26 == xdd_biz_type) {
            eventMap.put("biz_type", "treader");
        }
        eventMap.put("page_type", "batch_download");
        eventMap.put("page_key", bookid);
        eventMap.put("cli_res_type", "downloading");
        BEvent.clickEvent(eventMap, true, null);
    }


    public static void clickBatchDownloadPage(int bookid) {
        ArrayMap eventMap = new ArrayMap<String, Object>();
        eventMap.put("page_type", "batch_download");
        eventMap.put("page_name", "漫画批量下载页");
        eventMap.put("page_key", bookid);
        eventMap.put("cli_res_type", "downloading");
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * Here the book id and name arrive as strings, unlike the int ids used by the batch-download
     * events.
     */
    public static void clickDownloadedBook(String bookid, String bookname) {
        ArrayMap<String, String> eventMap = new ArrayMap<>();
        eventMap.put("page_type", "downloaded");
        eventMap.put("page_name", "漫画已下载页");
        // page_key is sent as an empty string rather than left out, so the event keeps the same
        // key set as the chapter-page events that do carry a key.
        eventMap.put("page_key", "");
        eventMap.put("cli_res_type", "bk");
        eventMap.put("cli_res_name", bookname);
        eventMap.put("cli_res_id", bookid);
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * The pause, clear and start actions on the downloading page share this exact shape and differ
     * only in cli_res_type.
     */
    public static void clickDownloadingStart() {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "downloading");
        eventMap.put("page_name", "漫画下载中页");
        eventMap.put("page_key", "");
        eventMap.put("cli_res_type", "start");
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * item_id 0 reports the downloaded tab, and any other value, including negatives, reports
     * downloading. Unlike showDownloadPage, the tab goes into a separate type key while page_type
     * stays my_download, and no page_name or page_key is sent.
     */
    public static void showMyDownload(int item_id) {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "my_download");
        eventMap.put("cli_res_type", "show");
        eventMap.put("type", item_id == 0 ? "downloaded" : "downloading");
        BEvent.showEvent(eventMap, true, null);
    }

    /**
     * Sends the same cli_res_type download as clickBatchDownloadStart but includes page_name and
     * never biz_type.
     */
    public static void clickBatchDownload(int bookid) {
        ArrayMap eventMap = new ArrayMap<String, Object>();
        eventMap.put("page_type", "batch_download");
        eventMap.put("page_name", "漫画批量下载页");
        eventMap.put("page_key", bookid);
        eventMap.put("cli_res_type", "download");
        BEvent.clickEvent(eventMap, true, null);
    }

    public static void clickDownloadedManage() {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "downloaded");
        eventMap.put("page_name", "漫画已下载页");
        eventMap.put("page_key", "");
        eventMap.put("cli_res_type", "manage");
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * Shares cli_res_type delete with clickChapterDelete. They differ only in page_name and in
     * page_key, which is empty here and the page id there.
     */
    public static void clickDownloadedDelete() {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "downloaded");
        eventMap.put("page_name", "漫画已下载页");
        eventMap.put("page_key", "");
        eventMap.put("cli_res_type", "delete");
        BEvent.clickEvent(eventMap, true, null);
    }

    public static void showDownloadPage(int item_id) {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        // Same 0-versus-anything-else rule as showMyDownload, but both page_type and page_name
        // switch together. For example, 0 gives the downloaded page and 1 gives the downloading
        // page.
        eventMap.put("page_type", item_id == 0 ? "downloaded" : "downloading");
        eventMap.put("page_name", item_id == 0 ? "漫画已下载页" : "漫画下载中页");
        eventMap.put("page_key", "");
        eventMap.put("cli_res_type", "show");
        BEvent.showEvent(eventMap, true, null);
    }

    public static void clickDownloadedBatchDelete() {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "downloaded");
        eventMap.put("page_name", "漫画已下载页");
        eventMap.put("page_key", "");
        eventMap.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(eventMap, true, null);
    }

    public static void clickChapterDelete(String p_id) {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "downloaded");
        eventMap.put("page_name", "漫画已下载章节页");
        eventMap.put("page_key", p_id);
        eventMap.put("cli_res_type", "delete");
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * Show event for the downloaded-chapters page, keyed by the page id like the click events on
     * that page.
     */
    public static void showDownloadedChapter(String p_id) {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "downloaded");
        eventMap.put("page_name", "漫画已下载章节页");
        eventMap.put("page_key", p_id);
        eventMap.put("cli_res_type", "show");
        BEvent.showEvent(eventMap, true, null);
    }

    /**
     * 点击漫画已下载章节页中的 manage
     */
    public static void clickChapterManage(String p_id) {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "downloaded");
        eventMap.put("page_name", "漫画已下载章节页");
        eventMap.put("page_key", p_id);
        eventMap.put("cli_res_type", "manage");
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * true reports select_all and false reports clear_all, so one method covers both directions of
     * the toggle.
     */
    public static void clickBatchSelectAll(int bookid, boolean select_all) {
        ArrayMap eventMap = new ArrayMap<String, Object>();
        eventMap.put("page_type", "batch_download");
        eventMap.put("page_name", "漫画批量下载页");
        eventMap.put("page_key", bookid);
        eventMap.put("cli_res_type", select_all ? "select_all" : "clear_all");
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * Show counterpart of the biz_type batch events. It uses the same 26/27 mapping and sends no
     * page_name, unlike showBatchDownloadPage.
     */
    public static void showBatchDownload(int xdd_biz_type, int bookid) {
        ArrayMap eventMap = new ArrayMap<String, Object>();
        if (27 == xdd_biz_type) {
            eventMap.put("biz_type", "knowledge_pay");
        } else if (26 == xdd_biz_type) {
            eventMap.put("biz_type", "treader");
        }
        eventMap.put("page_type", "batch_download");
        eventMap.put("page_key", bookid);
        eventMap.put("cli_res_type", "show");
        BEvent.showEvent(eventMap, true, null);
    }

    public static void clickChapterBatchDelete(String p_id) {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "downloaded");
        eventMap.put("page_name", "漫画已下载章节页");
        eventMap.put("page_key", p_id);
        eventMap.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * Uses the 26/27 biz_type mapping on the my_download page. The album id and name are sent as
     * given as the clicked resource, with no page_key.
     */
    public static void clickMyDownloadAlbum(int xdd_biz_type, String id, String name) {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        if (27 == xdd_biz_type) {
            eventMap.put("biz_type", "knowledge_pay");
        } else if (26 == xdd_biz_type) {
            eventMap.put("biz_type", "treader");
        }
        eventMap.put("page_type", "my_download");
        eventMap.put("cli_res_type", "album");
        eventMap.put("cli_res_id", id);
        eventMap.put("cli_res_name", name);
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * Same batch-page shape as clickBatchDownload, with cli_res_type buy.
     */
    public static void clickBatchBuy(int bookid) {
        ArrayMap eventMap = new ArrayMap<String, Object>();
        eventMap.put("page_type", "batch_download");
        eventMap.put("page_name", "漫画批量下载页");
        eventMap.put("page_key", bookid);
        eventMap.put("cli_res_type", "buy");
        BEvent.clickEvent(eventMap, true, null);
    }

    public static void clickDownloadingPause() {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "downloading");
        eventMap.put("page_name", "漫画下载中页");
        eventMap.put("page_key", "");
        eventMap.put("cli_res_type", "pause");
        BEvent.clickEvent(eventMap, true, null);
    }

    public static void showBatchDownloadPage(int bookid) {
        ArrayMap eventMap = new ArrayMap<String, Object>();
        eventMap.put("page_type", "batch_download");
        eventMap.put("page_name", "漫画批量下载页");
        eventMap.put("page_key", bookid);
        eventMap.put("cli_res_type", "show");
        BEvent.showEvent(eventMap, true, null);
    }

    /**
     * Paired with clickBatchDownload, which has the same cli_res_type download. This one replaces
     * page_name with the optional biz_type.
     */
    public static void clickBatchDownloadStart(int xdd_biz_type, int bookid) {
        ArrayMap eventMap = new ArrayMap<String, Object>();
        if (27 == xdd_biz_type) {
            eventMap.put("biz_type", "knowledge_pay");
        } else if (26 == xdd_biz_type) {
            eventMap.put("biz_type", "treader");
        }
        eventMap.put("page_type", "batch_download");
        eventMap.put("page_key", bookid);
        eventMap.put("cli_res_type", "download");
        BEvent.clickEvent(eventMap, true, null);
    }

    public static void clickDownloadingClear() {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "downloading");
        eventMap.put("page_name", "漫画下载中页");
        eventMap.put("page_key", "");
        eventMap.put("cli_res_type", "clear");
        BEvent.clickEvent(eventMap, true, null);
    }
}
