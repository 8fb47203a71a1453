/*
 * Reports free-mode UI analytics events for the open-free dialog, the exit dialog, the
 * free-to-paid dialog and the switch-free landing page. Each method builds a fresh EventMapData
 * with page_type, page_name, an action in cli_res_type and an empty page_key. It then sends the
 * event through Util.clickEvent for user actions or Util.showEvent for exposures. The methods are
 * static and keep no state, so they can be called in any order.
 */
package app.freemode;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

/**
 * 免费模式数据统计工具。
 */
public class FreeModeTracker {

    /**
     * 开启免费模式弹窗 - 打开
     */
    public static void trackFreeModeDialogOpen() {
        EventMapData data = new EventMapData();
        // Events for one dialog share page_type and page_name and differ only in cli_res_type.
        data.page_type = "window";
        data.page_name = "开启免费模式弹窗";
        data.cli_res_type = "open";
        data.page_key = "";
        // User actions such as open, more, quit, confirm and cancel go through clickEvent.
        Util.clickEvent(data);
    }

    /**
     * 开启免费模式弹窗 - 曝光
     */
    public static void trackFreeModeDialogExpose() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "开启免费模式弹窗";
        data.cli_res_type = "expose";
        data.page_key = "";
        // Exposure events use showEvent instead of clickEvent.
        Util.showEvent(data);
    }

    /**
     * 开启免费模式弹窗 - 更多
     */
    public static void trackFreeModeDialogMore() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "开启免费模式弹窗";
        data.cli_res_type = "more";
        data.page_key = "";
        Util.clickEvent(data);
    }

    /**
     * 开启免费退出弹窗 - 打开
     */
    public static void trackExitDialogOpen() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "开启免费退出弹窗";
        data.cli_res_type = "open";
        data.page_key = "";
        Util.clickEvent(data);
    }

    /**
     * 开启免费退出弹窗 - 曝光
     */
    public static void trackExitDialogExpose() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "开启免费退出弹窗";
        data.cli_res_type = "expose";
        data.page_key = "";
        Util.showEvent(data);
    }

    /**
     * 开启免费退出弹窗 - 退出
     */
    public static void trackExitDialogQuit() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "开启免费退出弹窗";
        data.cli_res_type = "quit";
        data.page_key = "";
        Util.clickEvent(data);
    }

    /**
     * 免费转付费弹窗 - 确认
     */
    public static void trackFreeToPaidConfirm() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "免费转付费弹窗";
        data.cli_res_type = "confirm";
        data.page_key = "";
        Util.clickEvent(data);
    }

    /**
     * 免费转付费弹窗 - 取消
     */
    public static void trackFreeToPaidCancel() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.page_name = "免费转付费弹窗";
        data.cli_res_type = "cancel";
        data.page_key = "";
        Util.clickEvent(data);
    }

    /**
     * 开启免费模式落地页 - 曝光
     *
     * @param source 来源
     */
    public static void trackSwitchFreeShow(String source) {
        EventMapData data = new EventMapData();
        // This landing page uses its own page_type, switch_free, and the cli_res_type show rather
        // than expose.
        data.page_type = "switch_free";
        data.page_name = "开启免费模式落地页";
        data.cli_res_type = "show";
        data.page_key = "";
        // The source string travels as the only ext entry, keyed "source", in a fresh map on each
        // call.
        SimpleArrayMap ext = new ArrayMap<>();
        ext.put("source", source);
        data.ext = ext;
        Util.showEvent(data);
    }
}
