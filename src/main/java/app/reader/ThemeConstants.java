/*
 * Shared integer limits and string names for theme layouts, backgrounds and the pager theme.
 * Several constants share a value. Each _ALT layout name equals its non-_ALT twin, BG_2_ALT equals
 * BG_2, and MAX_ITEMS equals COUNT_TEN. So changing one of a pair leaves code that uses the other
 * unchanged.
 */
package app.reader;

public class ThemeConstants {

    public static final int FIRST = 1;
    public static final int LIMIT_HUNDRED = 100;

    public static final int FIFTEEN = 15;
    public static final int COUNT_TEN = 10;
    public static final int COUNT_FOUR = 4;


    public static final int MAX_ITEMS = 10;

    public static final int LAYOUT_INDEX_3 = 3;
    public static final int COUNT_TWELVE = 12;


    public static final String LAYOUT_PHONE35_WANGWEN_ALT = "theme_layout_phone35_wangwen";

    public static final String LAYOUT_PHONE35_WANGWEN    = "theme_layout_phone35_wangwen";

    public static final String LAYOUT_PAD70_ALT    = "theme_layout_pad70";

    public static final String LAYOUT_PAD70    = "theme_layout_pad70";

    public static final String LAYOUT_PAD100_ALT    = "theme_layout_pad100";

    public static final String LAYOUT_PAD100    = "theme_layout_pad100";

    public static final String BG_NIGHT_7 = "theme_bg_yejian7";

    public static final String BG_1       = "theme_bg1";
    public static final String BG_2       = "theme_bg2";
    public static final String BG_2_ALT   = "theme_bg2";
    public static final String BG_3       = "theme_bg3";
    public static final String BG_5       = "theme_bg5";
    public static final String BG_EYE_CARE = "theme_bg_huyan";

    public static final String PAGER_THEME   = "theme_pager";

}
