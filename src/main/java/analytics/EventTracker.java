/*
 * Builds analytics records for fixed page types such as setting_reading, reading and bind_account,
 * and for caller-supplied pages, then hands them to the event pipeline. Seven of the nine methods
 * fill an EventMapData with page and resource fields, optionally one ExposeBlock and an ext
 * object, and pass it to Util.clickEvent or Util.showEvent. showBaseEvent and clickBaseEvent
 * instead build a plain string map and call BEvent directly. No state is kept between calls, so
 * the methods can be called in any order.
 */
package analytics;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Map;

public class EventTracker {
    public static void trackSettingClick(String cli_res_type, String cli_res_name, String blockType, String blockName) {
        EventMapData map = new EventMapData();
        map.page_type = "setting_reading";
        map.page_name = "阅读设置页";
        map.cli_res_type = cli_res_type;
        map.cli_res_name = cli_res_name;
        // A block is attached when at least one of type or name is non-empty. For example,
        // ("list", null) yields one block with type "list" and name "".
        if (!TextUtils.isEmpty(blockType)||!TextUtils.isEmpty(blockName)){
            ExposeBlock ExposeBlock = new ExposeBlock();
            // Missing parts are stored as "" rather than null, so an attached block never carries
            // a null type or name.
            ExposeBlock.type = TextUtils.isEmpty(blockType) ? "" : blockType;
            ExposeBlock.name = TextUtils.isEmpty(blockName) ? "" : blockName;
            map.blocks = new ArrayList<>();
            map.blocks.add(ExposeBlock);
        }
        Util.clickEvent(map);
    }
    /**
     * Records a show event for the settings window on a reading page. The caller's page value
     * travels in the ext map under "page", not in page_name.
     */
    public static void trackWindowExpose(String page_name, String page_key,String page){
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = page_name;
        data.page_key = page_key;
        data.cli_res_type = "expose";

        // The block is fully fixed here: id and pos are empty strings and only name and type carry
        // values.
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "设置弹窗";
        block.type = "window";
        block.pos = "";
        data.blocks = new ArrayList<>();
        data.blocks.add(block);

        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("page", page);
        data.ext = ext;

        Util.showEvent(data);
    }
    /**
     * The show methods below send only page type, page name and cli_res_type. page_key and blocks
     * are left unset.
     */
    public static void trackSettingShow() {
        EventMapData data = new EventMapData();
        data.page_type = "setting_reading";
        data.page_name = "阅读设置页";
        data.cli_res_type = "show";
        Util.showEvent(data);
    }
    public static void trackBindAccountShow() {
        EventMapData data = new EventMapData();
        data.page_type = "bind_account";
        data.page_name = "账号绑定页";
        data.cli_res_type = "show";
        Util.showEvent(data);
    }

    /**
     * Sent through the click path even though it reports a result, with cli_res_type "bind_suc".
     */
    public static void trackBindSuccess() {
        EventMapData data = new EventMapData();
        data.page_type = "bind_account";
        data.page_name = "账号绑定页";
        data.cli_res_type = "bind_suc";
        data.cli_res_name = "绑定成功";
        Util.clickEvent(data);
    }

    /**
     * 用户行为上传(展示)
     */
    public static void showBaseEvent(String pageType, String pageName, String pageKey, String clickResType, String clickResId) {
        // Unlike the EventMapData methods, this path sends a flat map of exactly five string keys
        // straight to BEvent. Null arguments are put in as null values.
        Map<String, String> map = new ArrayMap<String, String>();
        map.put("page_type", pageType);
        map.put("page_name", pageName);
        map.put("page_key", pageKey);
        map.put("cli_res_type", clickResType);
        map.put("cli_res_id", clickResId);
        BEvent.showEvent(map, true, null);
    }
    /**
     * 用户行为上传(点击)
     */
    public static void clickBaseEvent(String pageType, String pageName, String pageKey, String clickResType, String clickResId) {
        // This is the same five-key map as showBaseEvent, routed to BEvent.clickEvent instead of
        // showEvent.
        Map<String, String> map = new ArrayMap<String, String>();
        map.put("page_type", pageType);
        map.put("page_name", pageName);
        map.put("page_key", pageKey);
        map.put("cli_res_type", clickResType);
        map.put("cli_res_id", clickResId);
        BEvent.clickEvent(map, true, null);
    }
    /**
     * 用户行为上传(点击)，带block
     */
    public static void clickBlockEvent(String pageType, String pageName, String pageKey, String clickResType, String clickResId,String blockType ,String blockId ,ExposeBlock block) {
        EventMapData data = new EventMapData();
        data.page_type = pageType;
        data.page_name = pageName;
        data.page_key = pageKey;
        data.cli_res_type = clickResType;
        // The clickResId argument is stored as cli_res_name, and blockId below as block_name.
        // Callers must pass values meant for those name fields.
        data.cli_res_name = clickResId;
        data.block_type = blockType;
        data.block_name = blockId;
        // With a null block, blocks is left as EventMapData initialises it, so no empty list is
        // created.
        if (block !=null){
            data.blocks = new ArrayList<>();
            data.blocks.add(block);
        }
        Util.clickEvent(data);
    }
    /**
     * 用户行为上传(点击)，带block和扩展字段
     */
    public static void clickBlockEventWithExt(String pageType, String pageName, String pageKey, String clickResType, String clickResId,String blockType ,String blockId ,ExposeBlock block,Object ext) {
        EventMapData data = new EventMapData();
        data.page_type = pageType;
        data.page_name = pageName;
        data.page_key = pageKey;
        data.cli_res_type = clickResType;
        data.cli_res_name = clickResId;
        data.block_type = blockType;
        data.block_name = blockId;
        if (block !=null){
            data.blocks = new ArrayList<>();
            data.blocks.add(block);
        }
        // A null ext leaves the field untouched, which makes this behave exactly like
        // clickBlockEvent.
        if (ext != null){
            data.ext = ext;
        }
        Util.clickEvent(data);
    }

}
