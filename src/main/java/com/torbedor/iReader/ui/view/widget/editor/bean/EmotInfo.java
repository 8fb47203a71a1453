package com.torbedor.iReader.ui.view.widget.editor.bean;

/**
 * One sticker of a pack, as the server sends it and the zyeditoremot table keeps it.
 */
public class EmotInfo {

    public int id;
    public int pack_id;
    public String name;
    public int order;
    public String sticker_url;
    public int style;
    public int row;
    /**
     * The text the sticker stands for in the markup.
     */
    public String sticker_str;
    public long updated_time;
    /**
     * 1 while the sticker can be used, 0 once withdrawn.
     */
    public int valid = 1;
}
