/*
 * Holds the pop-menu entries from the requestPendant reply, each with an id, a type, a picture URL
 * and a jump URL.
 */
package app.ad.pendant;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class PendantData {

    @JSONField(name = "popMenu")
    public List<PopMenuItem> popMenu;

    public static class PopMenuItem {

        @JSONField(name = "id")
        public int id;
        @JSONField(name = "type")
        public String type;
        @JSONField(name = "picUrl")
        public String picUrl;
        @JSONField(name = "jumpUrl")
        public String jumpUrl;
    }
}
