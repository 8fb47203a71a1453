package com.torbedor.iReader.discover;

import java.io.Serializable;

public class LineItemData implements Serializable
{
    /**
     * Non-static inner class, so each Focus keeps a reference to its LineItemData. The constructor
     * always creates one, so focus starts non-null.
     */
    public class Focus implements Serializable
    {
        public static final String FOCUS_STYLE_3 = "focus_style_3";
        public static final String FOCUS_STYLE_4 = "focus_style_4";
        public String style;
        public String styleSuffix = "";
        public boolean selected;
        public int styleId;
        /** Version of the entry's config; the mine page shows "new" when it rises. */
        public int version;
        /** Text of the "new" badge. */
        public String desc;
    }

    public LineItemData()
    {
        focus = new Focus();
    }

    public String title;
    public String icon;
    public int resId;
    public String url;
    public int id;
    public Focus focus;
}
