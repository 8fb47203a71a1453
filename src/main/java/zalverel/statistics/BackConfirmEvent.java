package zalverel.statistics;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.Map;

/**
 * Events of the confirm the comic reader shows when it is left: its showing and the button that
 * closed it, with the book and the chapter it offers.
 */
public class BackConfirmEvent {

    /** When the confirm was opened; the click reports how long it stayed up. */
    public static long showTime;

    public static void init() {
        showTime = System.currentTimeMillis();
    }

    public static void onShow(String bookId, String bookName, String chapterId, String chapterName) {
        Map<String, String> map = buildMap(bookId, bookName, chapterId, chapterName);
        map.put("cli_res_type", "expose");
        BEvent.showEvent(map, true, null);
    }

    /**
     * @param exit   true for the exit button, false for the buttons that open the chapter
     * @param button which of those: "" for exit, "confirm" for the button, "pic" for the picture
     */
    public static void onClick(boolean exit, String bookId, String bookName, String chapterId, String chapterName,
                               String button) {
        Map<String, String> map = buildMap(bookId, bookName, chapterId, chapterName);
        map.put("cli_res_type", exit ? "exit" : "go_look");
        map.put("cli_res_pos", button);
        map.put("stay_time", String.valueOf(System.currentTimeMillis() - showTime));
        BEvent.clickEvent(map, true, null);
    }

    private static Map<String, String> buildMap(String bookId, String bookName, String chapterId, String chapterName) {
        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_key", bookId);
        map.put("page_name", bookName);
        map.put("block_type", "window");
        map.put("block_name", "退出挽留弹窗");
        map.put("cli_res_id", chapterId);
        map.put("cli_res_name", chapterName);
        return map;
    }
}
