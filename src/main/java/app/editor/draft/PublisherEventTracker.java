/*
 * Sends analytics events for the publisher editor. Each method fills an EventMapData with
 * page_type "publisher", the page name and a cli_res_type naming the control. It then passes the
 * map to Util.clickEvent, or to Util.showEvent for the expression display. Methods that take a
 * source code also attach an ext map from buildSourceExt. The sticker and pack variants add the
 * item's name and id, and send nothing when the item is null.
 */
package app.editor.draft;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

/**
 * 发布器相关埋点工具类
 */
public class PublisherEventTracker {


    public static void clickAddPic() {
        EventMapData map = new EventMapData();
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "add_pic";
        Util.clickEvent(map);
    }

    /**
     * 点击表情图标
     */
    public static void expressionClick(int source, boolean bookmark) {
        EventMapData map = new EventMapData();
        map.ext = buildSourceExt(source, bookmark);
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "expression";
        Util.clickEvent(map);
    }

    /**
     * 点击发布
     */
    public static void publishClick(int source, boolean bookmark) {
        EventMapData map = new EventMapData();
        map.ext = buildSourceExt(source, bookmark);
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "publish";
        Util.clickEvent(map);
    }

    /**
     * Maps the caller's source code to a label stored under "source". Both 2 and 6 give
     * "reply_post", and 4 gives "note" when bookmark is true and "note_edit" otherwise. Any
     * unlisted code, such as 0, falls back to "other". The bookmark flag matters only for source
     * 4.
     */
    public static ArrayMap<String, String> buildSourceExt(int source, boolean bookmark) {
        String sourceStr = "other";
        switch (source) {
            case 1: sourceStr = "add_post"; break; // 发帖
            case 2:                                // 评论帖子
            case 6: sourceStr = "reply_post"; break;
            case 3: sourceStr = "danmaku"; break;  //弹幕
            case 4: sourceStr = bookmark ? "note" : "note_edit"; break;  // 笔记
            case 5: sourceStr = "com_audio"; break;   //audio
            case 7: sourceStr = "com_banli"; break;
            case 8: sourceStr = "comment"; break;

        }
        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("source", sourceStr);
        return extMap;
    }

    /**
     * Tracks a sticker click.
     */
    public static void stickerClick(int source, boolean bookmark, EmotInfo emot) {
        if (emot == null) {
            return;
        }

        EventMapData map = new EventMapData();
        map.ext = buildSourceExt(source, bookmark);
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "sticker";
        map.cli_res_name = emot.name;
        // The numeric id is sent as its decimal string, so 42 becomes "42".
        map.cli_res_id = String.valueOf(emot.id);
        Util.clickEvent(map);
    }

    public static void boldClick() {
        EventMapData map = new EventMapData();
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "bold";
        Util.clickEvent(map);
    }

    /**
     * Tracks a sticker pack click.
     */
    public static void stickerPackClick(int source, boolean bookmark, EmotPackInfo pack) {
        if (pack == null) {
            return;
        }

        EventMapData map = new EventMapData();
        map.ext = buildSourceExt(source, bookmark);
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "sticker_package";
        map.cli_res_name = pack.name;
        map.cli_res_id = String.valueOf(pack.id);
        Util.clickEvent(map);
    }

    public static void expressionShow(int source, boolean bookmark) {
        EventMapData map = new EventMapData();
        map.ext = buildSourceExt(source, bookmark);
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "show";
        // Sent through showEvent rather than clickEvent, so it is recorded as a display event, not
        // a click.
        Util.showEvent(map);
    }

    public static void addBookmarkClick() {
        EventMapData map = new EventMapData();
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "add_bk";
        Util.clickEvent(map);
    }

    public static void colorClick() {
        EventMapData map = new EventMapData();
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "color";
        Util.clickEvent(map);
    }

    public static void fontClick() {
        EventMapData map = new EventMapData();
        map.page_type = "publisher";
        map.page_name = "发布器";
        map.cli_res_type = "font";
        Util.clickEvent(map);
    }
}
