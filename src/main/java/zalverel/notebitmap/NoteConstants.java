/*
 * Shared constant values for the note code: string keys, labels, file extensions, size and timing
 * limits, operation and action codes, level numbers and a pen width table.
 * NoteBitmapDecoder.decodeFile reads NO_VALUE and STYLE_2.
 */
package zalverel.notebitmap;

/**
 * 笔记相关常量。
 */
public class NoteConstants {

    /**
     * Labels hold Chinese display text, while the KEY_ strings below are ASCII names.
     */
    public static final String BLANK_TEXT = "空白";
    public static final String PAPER_LABEL = "纸张";

    /**
     * 15728640 bytes is 15 × 1024 × 1024, that is 15 MiB.
     */
    public static final int MAX_FILE_BYTES = 15728640;
    /**
     * EXT_HWN includes the leading dot and EXT_HWN_NAME does not, so use the one that matches
     * whether the caller appends a suffix or compares a bare extension.
     */
    public static final String EXT_HWN = ".hwn";
    public static final String EXT_HWN_NAME = "hwn";
    public static final int ALIGN_START = 0;
    public static final String KEY_PAGE = "page";
    public static final String KEY_TOP = "top";
    public static final String KEY_BOTTOM = "bottom";
    public static final int SHAPE_NONE = 0;
    public static final float SCALE_LIMIT = 0.99F;
    /**
     * NoteBitmapDecoder.decodeFile passes this as the third argument of FILE.read.
     */
    public static final int NO_VALUE = -1;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;

    public static final String KEY_MD5 = "md5";
    public static final String KEY_DEFAULT = "default";
    public static final String KEY_REF = "ref";
    public static final String KEY_NAME = "name";
    /**
     * Each _ALT key is the very same String as its base key, so either name reaches the same
     * entry, and changing a base key changes its alias too.
     */
    public static final String KEY_NAME_ALT = KEY_NAME;
    public static final String KEY_ID = "id";
    public static final String KEY_ID_ALT = KEY_ID;
    public static final String KEY_THEME = "theme";
    public static final String KEY_THEME_ALT = KEY_THEME;
    public static final String KEY_BG = "bg";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ROTATE = "rotate";
    public static final String KEY_BLANK = "kongbai";
    public static final String KEY_RES = "res";
    public static final String KEY_PICS = "pics";
    public static final String KEY_COLOR = "color";
    public static final String KEY_COLOR_ALT = KEY_COLOR;
    public static final String KEY_PAGE_NUM = "pageNum";
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_GRAVITY = "gravity";
    public static final String KEY_TEXT = "text";
    public static final String KEY_TEXT_INFO = "textInfo";
    public static final String KEY_TEXT_SIZE = "textSize";
    public static final String KEY_LINE_SPACING = "lineSpe";
    public static final String KEY_LINE_SPACING_EXTRA = "lineSpeExtra";
    public static final String KEY_PIC_ORIENTATION = "picOri";
    public static final String KEY_BG_IMG = "bgImg";
    public static final String KEY_BG_COLOR = "bgColor";
    public static final String KEY_DRAW_IMG = "drawImg";
    public static final String KEY_CREATOR = "creator";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_CREATE_TIME = "creTime";
    public static final String KEY_LAST_MODIFIED = "lmTime";
    public static final String KEY_VERSION = "version";
    public static final String KEY_PREVIEW = "preview";
    public static final String KEY_PAGE_BG = "pageBg";
    public static final String KEY_DEFAULT_BG = "defaultBg";
    public static final String KEY_HEIGHT = "hei";
    public static final String KEY_WIDTH = "wid";
    public static final String KEY_LINE_HEIGHT = "lineHei";
    public static final String KEY_COORD_ORIENTATION = "coordOri";
    public static final String KEY_LEFT = "left";
    public static final String KEY_RIGHT = "right";
    public static final String KEY_PAGE_COUNT = "pageCount";
    public static final String KEY_PADDING_LEFT = "pdLeft";
    public static final String KEY_PADDING_RIGHT = "pdRight";
    public static final String KEY_PADDING_TOP = "pdTop";
    public static final String KEY_PADDING_BOTTOM = "pdBottom";

    public static final String ORIENTATION_PORTRAIT = "portrait";
    public static final String ORIENTATION_LANDSCAPE = "landscape";

    /**
     * MODE_, STYLE_ and LEVEL_ values overlap (several are 0, 1 or 2), so a value only has meaning
     * together with the field it is compared against.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int STYLE_PLAIN = 0;
    /**
     * decodeFile decodes an inflated image only when the int at byte 8 equals this value.
     */
    public static final int STYLE_2 = 2;

    public static final int ONE_A = 1;
    public static final int SAMPLE_COUNT_5 = 5;
    /**
     * The float nearest to one third.
     */
    public static final float THIRD_RATIO = 0.33333334F;

    /**
     * Several names share one value (the 2s, 1s, 3s and 4s here), so code comparing by value
     * cannot tell them apart; changing one of them affects only that name.
     */
    public static final int LEVEL_2A = 2;
    public static final int LEVEL_2B = 2;
    public static final int LEVEL_2C = 2;
    public static final int LEVEL_2D = 2;
    public static final int LEVEL_2E = 2;
    public static final int LEVEL_1B = 1;
    public static final int LEVEL_1C = 1;
    public static final int LEVEL_1D = 1;
    public static final int LEVEL_3B = 3;
    public static final int MAX_LEVEL_5 = 5;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_4B = 4;

    public static final int ROTATE_0 = 0;
    public static final int ORIENT_DEFAULT = 0;
    /**
     * COLOR_BLACK_OPAQUE has the same value as NoteBitmapDecoder.ARGB_PALETTE[1] and
     * ALPHA_PALETTE[15].
     */
    public static final int COLOR_DEFAULT_GRAY = 0xFF505050;
    public static final int COLOR_BLACK_OPAQUE = 0xFF000000;

    /**
     * Four consecutive codes, 0x1001 through 0x1004.
     */
    public static final int OP_ADD_PAGE = 4097;
    public static final int OP_REMOVE_PAGE = 4098;
    public static final int OP_UPDATE_PAGE = 4099;
    public static final int OP_CHANGE_THEME = 4100;

    /**
     * Six rows of five widths, each row ascending and the first three rows identical, so a column
     * index must stay within 0 to 4. Neither the field nor its arrays are final, so a write here
     * changes what every reader sees.
     */
    public static float[][] PEN_WIDTH_TABLE = new float[][]{
            {2.0F, 4.0F, 6.0F, 9.0F, 13.0F}, {2.0F, 4.0F, 6.0F, 9.0F, 13.0F}, {2.0F, 4.0F, 6.0F, 9.0F, 13.0F},
            {8.0F, 13.0F, 20.0F, 35.0F, 50.0F}, {8.0F, 13.0F, 20.0F, 35.0F, 50.0F}, {15.0F, 25.0F, 40.0F, 60.0F, 80.0F}
    };

    /**
     * The suffix includes its leading dot, unlike DIR_NOTE_THEMES and KEY_THEME_LIST, which are
     * bare names.
     */
    public static final String THEME_SUFFIX = ".78116_thm";
    public static final String DIR_NOTE_THEMES = "note_themes";
    public static final String KEY_THEME_LIST = "theme_list";
    /**
     * Declared long, so it combines with long time values without a cast.
     */
    public static final long CACHE_TIMEOUT_MS = 600L;
    public static final int MAX_CACHE_SIZE = 100;

    public static final String ACTION_CHANGE_THEME = "changeTheme";
    public static final String ACTION_CHANGE_PAGE = "changePage";
}
