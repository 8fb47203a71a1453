package zalverel.c7JatnSX4O;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics of what the reader does in the reading page and its menus: each action is one BEvent
 * with the book (and chapter or name) it happened in. The chapter list also keeps its last tab
 * per book here.
 */
public class AutoReadRecorder {

    private static final String KEY_TAB_INDEX = "chap_list_tab_";

    private static void event(String id, String bookId, String extra) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("bid", bookId == null ? "" : bookId);
        if (extra != null) {
            map.put("ext", extra);
        }
        BEvent.event(id, map);
    }

    private static void page(String id, String pageId, String pageName, String resId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page_type", pageId);
        map.put("page_name", pageName);
        if (resId != null) {
            map.put("cli_res_id", resId);
        }
        BEvent.event(id, map);
    }

    public static void logAction(String bookId, String extra) {
        event("read_action", bookId, extra);
    }

    public static void logBackgroundChoose(String bookId, String extra) {
        event("read_background_choose", bookId, extra);
    }

    public static void logCopyAction(String bookId, String extra) {
        event("read_copy_action", bookId, extra);
    }

    public static void logMarkAction(String bookId, String extra) {
        event("read_mark_action", bookId, extra);
    }

    public static void logNoteAction(String bookId, String extra) {
        event("read_note_action", bookId, extra);
    }

    public static void record(String bookId, String extra) {
        event("read_action", bookId, extra);
    }

    public static void recordAddLabel(String bookId, String extra) {
        event("read_add_label", bookId, extra);
    }

    public static void recordAddShelf(String bookId, String extra) {
        event("read_add_shelf", bookId, extra);
    }

    public static void recordAutoFlip(String bookId, String extra) {
        event("read_auto_flip", bookId, extra);
    }

    public static void recordAutoRead(String bookId, String extra) {
        event("read_auto_read", bookId, extra);
    }

    public static void recordBookDetail(String bookId, String extra) {
        event("read_book_detail", bookId, extra);
    }

    public static void recordBrightAdjust(String bookId, String extra) {
        event("read_bright_adjust", bookId, extra);
    }

    public static void recordBrightClick(String bookId, String extra) {
        event("read_bright_click", bookId, extra);
    }

    public static void recordClick(String bookId, String extra) {
        event("read_click", bookId, extra);
    }

    public static void recordDirectory(String bookId, String extra) {
        event("read_directory", bookId, extra);
    }

    public static void recordEyeProtectClick(String bookId, String extra) {
        event("read_eye_protect_click", bookId, extra);
    }

    public static void recordFlipChange(String bookId, String extra) {
        event("read_flip_change", bookId, extra);
    }

    public static void recordFontSizeClick(String bookId, String extra) {
        event("read_font_size_click", bookId, extra);
    }

    public static void recordIdeaSwitch(String bookId, String extra) {
        event("read_idea_switch", bookId, extra);
    }

    public static void recordMenuShown(String bookId, String extra) {
        event("read_menu_shown", bookId, extra);
    }

    public static void recordRecommend(String bookId, String extra) {
        event("read_recommend", bookId, extra);
    }

    public static void recordSearch(String bookId, String extra) {
        event("read_search", bookId, extra);
    }

    public static void recordSettingClick(String bookId, String extra) {
        event("read_setting_click", bookId, extra);
    }

    public static void recordSettingOpen(String bookId, String extra) {
        event("read_setting_open", bookId, extra);
    }

    public static void recordShare(String bookId, String extra) {
        event("read_share", bookId, extra);
    }

    public static void recordShelfAdd(String bookId, String extra) {
        event("read_shelf_add", bookId, extra);
    }

    public static void recordShelfRemove(String bookId, String extra) {
        event("read_shelf_remove", bookId, extra);
    }

    public static void recordShow(String bookId, String extra) {
        event("read_show", bookId, extra);
    }

    public static void recordSpaceChoose(String bookId, String extra) {
        event("read_space_choose", bookId, extra);
    }

    public static void recordSysBrightness(String bookId, String extra) {
        event("read_sys_brightness", bookId, extra);
    }

    public static void recordTts(String bookId, String extra) {
        event("read_tts", bookId, extra);
    }

    public static void recordUpdateReminder(String bookId, String extra) {
        event("read_update_reminder", bookId, extra);
    }

    public static void record(String bookId) {
        event("read_action", bookId, null);
    }

    public static void recordNext(String bookId, String chapterId, String page) {
        event("read_next", bookId, chapterId + "_" + page);
    }

    public static void recordPre(String bookId, String chapterId, String page) {
        event("read_pre", bookId, chapterId + "_" + page);
    }

    public static void recordNightMode(String bookId, String chapterId, boolean night) {
        event("read_night_mode", bookId, chapterId + "_" + (night ? "1" : "0"));
    }

    public static void recordFullScreenContent() {
        BEvent.event("read_full_screen_content");
    }

    public static void recordFullScreenRead() {
        BEvent.event("read_full_screen_read");
    }

    public static void recordRestTips() {
        BEvent.event("read_rest_tips");
    }

    public static void recordScreenCloseTime() {
        BEvent.event("read_screen_close_time");
    }

    public static void recordVolumePage() {
        BEvent.event("read_volume_page");
    }

    // ---- recommendations at a chapter's end ----

    public static void onShow(String pageId, String pageName) {
        page("chap_rec_show", pageId, pageName, null);
    }

    public static void onBooksShow(String pageId, String pageName, Map<String, Object> contentInfo) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page_type", pageId);
        map.put("page_name", pageName);
        if (contentInfo != null) {
            for (Map.Entry<String, Object> e : contentInfo.entrySet()) {
                map.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        BEvent.event("chap_rec_books_show", map);
    }

    public static void onBookClick(String pageId, String pageName, String bookId) {
        page("chap_rec_book_click", pageId, pageName, bookId);
    }

    public static void onAddShelfClick(String pageId, String pageName, String bookId) {
        page("chap_rec_add_shelf", pageId, pageName, bookId);
    }

    public static void onFindMoreClick(String pageId, String pageName) {
        page("chap_rec_more", pageId, pageName, null);
    }

    public static void onRefreshClick(String pageId, String pageName) {
        page("chap_rec_refresh", pageId, pageName, null);
    }

    // ---- chapter list ----

    /** Keeps the tab of the chapter list the user was on in this book. */
    public static void saveTabIndex(String bookId, int index) {
        SPHelper.getInstance().setInt(KEY_TAB_INDEX + bookId, index);
    }

    public static int getTabIndex(String bookId) {
        return SPHelper.getInstance().getInt(KEY_TAB_INDEX + bookId, 0);
    }
}
