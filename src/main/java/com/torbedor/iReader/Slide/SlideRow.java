package com.torbedor.iReader.Slide;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A row of the slide (side menu) configuration: its type, title and entries. The row of type
 * "plugin" lists the downloadable plugins.
 */
public class SlideRow implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_PLUGIN = "plugin";

    public String mType;
    public String mName;
    public ArrayList<SlideRowChildren> mArrayList = new ArrayList<>();

    public boolean isPlugin() {
        return TYPE_PLUGIN.equalsIgnoreCase(mType);
    }
}
