package app.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

/**
 * The file types the app knows by extension (lower case, without the dot): books it opens, what
 * the local scan looks for, and video and font files. As a filter it accepts the files with one of
 * its extensions and, when asked to, the folders.
 */
public class BaseFileFilter implements FilenameFilter {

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

    /** The extensions accepted, lower case; null accepts every file. */
    public String[] exts;
    public boolean includeFolder;

    public BaseFileFilter() {
    }

    public BaseFileFilter(String[] exts, boolean includeFolder) {
        this.exts = exts;
        this.includeFolder = includeFolder;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (new File(dir, name).isDirectory()) {
            return includeFolder;
        }
        if (exts == null) {
            return true;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = name.substring(dot + 1).toLowerCase();
        for (String e : exts) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
