package zalverel.quit;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import zalverel.config.FeatureSwitch;

/**
 * Statistics of the dialog that offers a book when the reader is left: shown, exposed (with the
 * offered item's id and tag) and clicked (leave, go look or the picture). Sent only after the
 * user has agreed to data collection.
 */
public class QuitReadStat {

    public static boolean isEnabled() {
        return FeatureSwitch.isEnabled();
    }

    public static void onQuitShow() {
        if (isEnabled()) {
            BEvent.event("read_quit_show");
        }
    }

    public static void onQuitExpose(int bookId, String bookName, String id, String tag) {
        if (!isEnabled()) {
            return;
        }
        EventMapData data = pageData(bookId, bookName);
        data.cli_res_type = "expose";
        ExposeBlock block = new ExposeBlock();
        block.id = id;
        block.name = tag;
        block.type = "quit_read";
        block.pos = "";
        data.blocks = new ArrayList<>();
        data.blocks.add(block);
        Util.showEvent(data);
    }

    /**
     * exit is true for the leave button; button names the other one ("confirm", "pic").
     */
    public static void onQuitClick(boolean exit, int bookId, String bookName, String id, String tag, String button) {
        if (!isEnabled()) {
            return;
        }
        EventMapData data = pageData(bookId, bookName);
        data.cli_res_type = exit ? "quit" : button;
        data.cli_res_id = id;
        data.cli_res_name = tag;
        data.block_type = "window";
        data.block_name = "quit_read";
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("exit", exit ? "1" : "0");
        data.ext = ext;
        Util.clickEvent(data);
    }

    private static EventMapData pageData(int bookId, String bookName) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = String.valueOf(bookId);
        data.page_name = bookName;
        return data;
    }
}
