package app.file;

import java.util.HashMap;

/**
 * The file types the app knows by extension (lower case, without the dot): books it opens, what
 * the local scan looks for, and video and font files.
 */
public class BaseFileFilter {

    /** Books the reader opens. */
    public static final String[] bookTypes = {"txt", "epub", "pdf", "umd", "ebk2", "ebk3", "chm", "mobi", "zyepub",
            "doc", "docx", "xls", "xlsx", "ppt", "pptx"};

    /** Every type the local scan finds, shown row by row. */
    public static final String[] scanTypes = {"txt", "epub", "pdf", "umd", "ebk2", "ebk3", "chm", "mobi",
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "zip", "rar"};

    /** The types of the scan's "all" row: the scan types and the fonts. */
    public static final String[] allScanTypes = {"txt", "epub", "pdf", "umd", "ebk2", "ebk3", "chm", "mobi",
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "zip", "rar", "ttf", "otf", "ttc"};

    /** Books listed to the Wi-Fi transfer page. */
    public static final String[] extensions = bookTypes;

    /** Files the Wi-Fi transfer accepts. */
    public static final String[] SUPPORT_TYPES = {"txt", "epub", "pdf", "umd", "ebk2", "ebk3", "chm", "mobi",
            "zyepub", "ttf", "otf", "ttc"};

    private static final String[] VIDEO_TYPES = {"mp4", "3gp", "avi", "mkv", "mov", "flv", "rmvb", "wmv"};
    private static final String[] FONT_TYPES = {"ttf", "otf", "ttc"};

    private static HashMap<String, Integer> videoTypes;
    private static HashMap<String, Integer> fontTypes;

    private static HashMap<String, Integer> toMap(String[] types) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < types.length; i++) {
            map.put(types[i], i + 1);
        }
        return map;
    }

    /** Video extensions, each to a number above 0. */
    public static synchronized HashMap<String, Integer> getVideoTypes() {
        if (videoTypes == null) {
            videoTypes = toMap(VIDEO_TYPES);
        }
        return videoTypes;
    }

    /** Font extensions, each to a number above 0. */
    public static synchronized HashMap<String, Integer> getFontTypes() {
        if (fontTypes == null) {
            fontTypes = toMap(FONT_TYPES);
        }
        return fontTypes;
    }
}
