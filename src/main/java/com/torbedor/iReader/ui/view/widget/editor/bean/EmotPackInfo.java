package com.torbedor.iReader.ui.view.widget.editor.bean;

import java.util.ArrayList;

/**
 * A sticker pack, as the server sends it and the zyeditorpack table keeps it.
 */
public class EmotPackInfo {

    public int id;
    public String name;
    /**
     * The editor entrances that show the pack.
     */
    public String support_entrace;
    public int type;
    public String pack_url;
    public int show_width;
    public int show_height;
    public int edit_width;
    public int edit_height;
    public int row;
    public int col;
    public int order;
    public String icon;
    public String desc1;
    public String desc2;
    public String base_price;
    public String amount;
    /**
     * 1 for a free pack.
     */
    public int is_free;
    /**
     * 1 once the user owns the pack.
     */
    public int own;
    public long updated_time;
    public ArrayList<EmotInfo> sticker_info;
}
