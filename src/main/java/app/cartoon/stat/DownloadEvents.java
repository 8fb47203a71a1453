package app.cartoon.stat;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * Builds analytics maps for the comic download pages and hands each one to BEvent. Every method
 * sends exactly one event, either a click or a show.
 */
public class DownloadEvents {

    public static void clickDownloadedChapterContent(String p_id, int bookid) {
        // This is a raw ArrayMap with Object values, so the int bookid is stored as an Integer,
        // not as a String.
        ArrayMap extras1 = new ArrayMap<String, Object>();
        extras1.put("page_type", "downloaded");
        extras1.put("page_name", "漫画已下载章节页");
        extras1.put("page_key", p_id);
        extras1.put("cli_res_type", "content");
        extras1.put("cli_res_id", bookid);
        BEvent.clickEvent(extras1, true, null);
    }

    public static void clickBatchDownloading(int xdd_biz_type, int bookid) {
        ArrayMap extras1 = new ArrayMap<String, Object>();
        // Only 27 and 26 add a biz_type. Any other value leaves biz_type out. This event also has
        // no page_name.
        if (27 == xdd_biz_type) {
            extras1.put("biz_type", "knowledge_pay");
        } else if (26 == xdd_biz_type) {
            extras1.put("biz_type", "treader");
        }
        extras1.put("page_type", "batch_download");
        extras1.put("page_key", bookid);
        extras1.put("cli_res_type", "downloading");
        BEvent.clickEvent(extras1, true, null);
    }


    /**
     * It has the same cli_res_type as clickBatchDownloading, but it always carries page_name and
     * never carries biz_type.
     */
    public static void clickBatchDownloadPage(int bookid) {
        ArrayMap extras1 = new ArrayMap<String, Object>();
        extras1.put("page_type", "batch_download");
        extras1.put("page_name", "漫画批量下载页");
        extras1.put("page_key", bookid);
        extras1.put("cli_res_type", "downloading");
        BEvent.clickEvent(extras1, true, null);
    }

    public static void clickDownloadedBook(String bookid, String bookname) {
        ArrayMap<String, String> extras2 = new ArrayMap<>();
        extras2.put("page_type", "downloaded");
        extras2.put("page_name", "漫画已下载页");
        // List-level pages have no key, so page_key is sent as an empty string rather than being
        // left out.
        extras2.put("page_key", "");
        extras2.put("cli_res_type", "bk");
        extras2.put("cli_res_name", bookname);
        extras2.put("cli_res_id", bookid);
        BEvent.clickEvent(extras2, true, null);
    }

    public static void clickDownloadingStart() {
        ArrayMap<String, String> extras1 = new ArrayMap<String, String>();
        extras1.put("page_type", "downloading");
        extras1.put("page_name", "漫画下载中页");
        extras1.put("page_key", "");
        extras1.put("cli_res_type", "start");
        BEvent.clickEvent(extras1, true, null);
    }

    public static void showMyDownload(int item_id) {
        ArrayMap<String, String> extras3 = new ArrayMap<String, String>();
        extras3.put("page_type", "my_download");
        extras3.put("cli_res_type", "show");
        // 0 reports downloaded. Every other value, negatives included, reports downloading.
        extras3.put("type", item_id == 0 ? "downloaded" : "downloading");
        BEvent.showEvent(extras3, true, null);
    }

    /**
     * It shares cli_res_type "download" with clickBatchDownloadStart. This one has page_name and
     * no biz_type.
     */
    public static void clickBatchDownload(int bookid) {
        ArrayMap extras2 = new ArrayMap<String, Object>();
        extras2.put("page_type", "batch_download");
        extras2.put("page_name", "漫画批量下载页");
        extras2.put("page_key", bookid);
        extras2.put("cli_res_type", "download");
        BEvent.clickEvent(extras2, true, null);
    }

    public static void clickDownloadedManage() {
        ArrayMap<String, String> extras1 = new ArrayMap<String, String>();
        extras1.put("page_type", "downloaded");
        extras1.put("page_name", "漫画已下载页");
        extras1.put("page_key", "");
        extras1.put("cli_res_type", "manage");
        BEvent.clickEvent(extras1, true, null);
    }

    public static void clickDownloadedDelete() {
        ArrayMap<String, String> extras1 = new ArrayMap<String, String>();
        extras1.put("page_type", "downloaded");
        extras1.put("page_name", "漫画已下载页");
        extras1.put("page_key", "");
        extras1.put("cli_res_type", "delete");
        BEvent.clickEvent(extras1, true, null);
    }

    public static void showDownloadPage(int item_id) {
        ArrayMap<String, String> extras2 = new ArrayMap<String, String>();
        // Both fields branch on the same test, so page_type and page_name always name the same
        // tab. 0 means downloaded and anything else means downloading.
        extras2.put("page_type", item_id == 0 ? "downloaded" : "downloading");
        extras2.put("page_name", item_id == 0 ? "漫画已下载页" : "漫画下载中页");
        extras2.put("page_key", "");
        extras2.put("cli_res_type", "show");
        BEvent.showEvent(extras2, true, null);
    }

    public static void clickDownloadedBatchDelete() {
        ArrayMap<String, String> extras1 = new ArrayMap<String, String>();
        extras1.put("page_type", "downloaded");
        extras1.put("page_name", "漫画已下载页");
        extras1.put("page_key", "");
        extras1.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(extras1, true, null);
    }

    /**
     * p_id goes in unchanged as page_key, and a null p_id is stored as a null value.
     */
    public static void clickChapterDelete(String p_id) {
        ArrayMap<String, String> extras2 = new ArrayMap<String, String>();
        extras2.put("page_type", "downloaded");
        extras2.put("page_name", "漫画已下载章节页");
        extras2.put("page_key", p_id);
        extras2.put("cli_res_type", "delete");
        BEvent.clickEvent(extras2, true, null);
    }

    public static void showDownloadedChapter(String p_id) {
        ArrayMap<String, String> extras1 = new ArrayMap<String, String>();
        extras1.put("page_type", "downloaded");
        extras1.put("page_name", "漫画已下载章节页");
        extras1.put("page_key", p_id);
        extras1.put("cli_res_type", "show");
        BEvent.showEvent(extras1, true, null);
    }

    /**
     * 点击漫画已下载章节页中的 manage
     */
    public static void clickChapterManage(String p_id) {
        ArrayMap<String, String> extras1 = new ArrayMap<String, String>();
        extras1.put("page_type", "downloaded");
        extras1.put("page_name", "漫画已下载章节页");
        extras1.put("page_key", p_id);
        extras1.put("cli_res_type", "manage");
        BEvent.clickEvent(extras1, true, null);
    }

    /**
     * One method covers both toggles: true sends select_all and false sends clear_all.
     */
    public static void clickBatchSelectAll(int bookid, boolean select_all) {
        ArrayMap extras1 = new ArrayMap<String, Object>();
        extras1.put("page_type", "batch_download");
        extras1.put("page_name", "漫画批量下载页");
        extras1.put("page_key", bookid);
        extras1.put("cli_res_type", select_all ? "select_all" : "clear_all");
        BEvent.clickEvent(extras1, true, null);
    }

    /**
     * This is the show counterpart of the batch page. It uses the same 27/26 biz_type mapping and
     * has no page_name.
     */
    public static void showBatchDownload(int xdd_biz_type, int bookid) {
        ArrayMap extras3 = new ArrayMap<String, Object>();
        if (27 == xdd_biz_type) {
            extras3.put("biz_type", "knowledge_pay");
        } else if (26 == xdd_biz_type) {
            extras3.put("biz_type", "treader");
        }
        extras3.put("page_type", "batch_download");
        extras3.put("page_key", bookid);
        extras3.put("cli_res_type", "show");
        BEvent.showEvent(extras3, true, null);
    }

    public static void clickChapterBatchDelete(String p_id) {
        ArrayMap<String, String> extras1 = new ArrayMap<String, String>();
        extras1.put("page_type", "downloaded");
        extras1.put("page_name", "漫画已下载章节页");
        extras1.put("page_key", p_id);
        extras1.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(extras1, true, null);
    }

    /**
     * This is a String-only map. id and name go in as given, and biz_type follows the same 27/26
     * mapping.
     */
    public static void clickMyDownloadAlbum(int xdd_biz_type, String id, String name) {
        ArrayMap<String, String> extras1 = new ArrayMap<String, String>();
        if (27 == xdd_biz_type) {
            extras1.put("biz_type", "knowledge_pay");
        } else if (26 == xdd_biz_type) {
            extras1.put("biz_type", "treader");
        }
        extras1.put("page_type", "my_download");
        extras1.put("cli_res_type", "album");
        extras1.put("cli_res_id", id);
        extras1.put("cli_res_name", name);
        BEvent.clickEvent(extras1, true, null);
    }

    public static void clickBatchBuy(int bookid) {
        ArrayMap extras1 = new ArrayMap<String, Object>();
        extras1.put("page_type", "batch_download");
        extras1.put("page_name", "漫画批量下载页");
        extras1.put("page_key", bookid);
        extras1.put("cli_res_type", "buy");
        BEvent.clickEvent(extras1, true, null);
    }

    public static void clickDownloadingPause() {
        ArrayMap<String, String> extras1 = new ArrayMap<String, String>();
        extras1.put("page_type", "downloading");
        extras1.put("page_name", "漫画下载中页");
        extras1.put("page_key", "");
        extras1.put("cli_res_type", "pause");
        BEvent.clickEvent(extras1, true, null);
    }

    public static void showBatchDownloadPage(int bookid) {
        ArrayMap extras4 = new ArrayMap<String, Object>();
        extras4.put("page_type", "batch_download");
        extras4.put("page_name", "漫画批量下载页");
        extras4.put("page_key", bookid);
        extras4.put("cli_res_type", "show");
        BEvent.showEvent(extras4, true, null);
    }

    /**
     * It differs from clickBatchDownload by carrying an optional biz_type and no page_name.
     */
    public static void clickBatchDownloadStart(int xdd_biz_type, int bookid) {
        ArrayMap extras3 = new ArrayMap<String, Object>();
        if (27 == xdd_biz_type) {
            extras3.put("biz_type", "knowledge_pay");
        } else if (26 == xdd_biz_type) {
            extras3.put("biz_type", "treader");
        }
        extras3.put("page_type", "batch_download");
        extras3.put("page_key", bookid);
        extras3.put("cli_res_type", "download");
        BEvent.clickEvent(extras3, true, null);
    }

    public static void clickDownloadingClear() {
        ArrayMap<String, String> extras1 = new ArrayMap<String, String>();
        extras1.put("page_type", "downloading");
        extras1.put("page_name", "漫画下载中页");
        extras1.put("page_key", "");
        extras1.put("cli_res_type", "clear");
        BEvent.clickEvent(extras1, true, null);
    }
}
