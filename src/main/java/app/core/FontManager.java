/*
 * Keeps two maps from font display name to file path, one treated as built-in and one as user
 * fonts, and turns those paths into Typeface objects. loadFonts clears both maps, scans the font
 * directory, sorts each decoded file into a map or deletes it, and then adds a system-default
 * entry. loadTypefaceFrom fills the maps lazily when both are empty, and loadTypeface tries the
 * built-in map before the user map.
 */
package app.core;

import android.graphics.Typeface;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.font.FontNameCodec;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 字体的管理类
 */
public class FontManager {
    public static FontManager sInstance;
    public static final int TYPE_BUILTIN = 0;
    public static final int TYPE_USER = 1;
    public static final int TYPE_RESERVED = 2;

    /**
     * Decoded fonts that are supported and whose version is below this value go to the user map;
     * the rest go to the built-in map or are deleted.
     */
    public static final int MIN_FONT_VERSION = 6763;
    public static final int MAX_FONT_FILE_SIZE = 2 * 1024 * 1024;

    public FontNameCodec nameDecoder = new FontNameCodec();
    public ArrayMap<String, String> builtinFonts = new ArrayMap<String, String>();
    public ArrayMap<String, String> userFonts = new ArrayMap<String, String>();

    public static FontManager getInstance() {
        if (sInstance == null) {
            sInstance = new FontManager();
        }
        return sInstance;
    }

    public void loadFonts() {
        if (userFonts != null) {
            userFonts.clear();
        }
        if (builtinFonts != null) {
            builtinFonts.clear();
        }
        String path = PATH.getFontDir();
        File dir = new File(path);
        if (dir != null && dir.exists()) {
            // The filter runs for its side effects: it fills the maps while listing, and the
            // returned name array is discarded.
            dir.list(new FilenameFilter() {
                public String fontName = null;
                public String filePath = null;

                @Override
                public boolean accept(File dir, String filename) {
                    File file = new File(dir, filename);
                    if (file != null && file.isFile()) {
                        filePath = dir + "/" + filename;
                        try {
                            fontName = nameDecoder.decodeFontName(filePath);
                            if (fontName != null) {
                                long version = nameDecoder.getVersion();
                                boolean isSupported = nameDecoder.isSupported();
                                // Example: a supported font with version 100 becomes a user font;
                                // version 6763 or above, or an unsupported font, falls to the
                                // branch below.
                                if (isSupported && version < MIN_FONT_VERSION) {
                                    // Files ending in ".ftf.ttf" are renamed before being stored,
                                    // and the map keeps the renamed path.
                                    if (filePath.endsWith(".ftf.ttf")) {
                                        String destFile = filePath.replaceAll(".ttf", "");
                                        FILE.rename(filePath, destFile);
                                        filePath = destFile;
                                    }
                                    userFonts.put(fontName, filePath);
                                } else {
                                    // A ".ftf.ttf" file of 2 MB (2,097,152 bytes) or less is
                                    // deleted from disk and not registered; a larger one is kept
                                    // as built-in.
                                    if (filePath.endsWith(".ftf.ttf") && file.length() <= MAX_FONT_FILE_SIZE) {
                                        file.delete();
                                    } else {
                                        builtinFonts.put(fontName, filePath);
                                    }
                                }
                            } else {
                                // When the decoder returns null, accept returns true; every other
                                // outcome returns false, including an exception swallowed by the
                                // empty catch.
                                return true;
                            }
                        } catch (Exception ex) {
                        }
                        return false;
                    }
                    return false;
                }
            });
        }
        if (builtinFonts != null) {
            // Added after the scan so the default entry survives the clear at the start; its path
            // is null, so loadTypeface returns null for it.
            builtinFonts.put("系统默认", null);
        }
    }

    public ArrayMap<String, String> copyFonts(int type) {
        ArrayMap<String, String> ret = null;
        SimpleArrayMap<String, String> fontMap = getFontMap(type);
        // Returns null, not an empty map, when the chosen map has no entries.
        if (!(fontMap == null || fontMap.isEmpty())) {
            ret = new ArrayMap<String, String>(fontMap);
        }
        return ret;
    }

    public Typeface loadTypeface(String face) {
        Typeface ret = null;
        ret = loadTypefaceFrom(face, TYPE_BUILTIN);
        if (ret == null) {
            ret = loadTypefaceFrom(face, TYPE_USER);
        }
        return ret;
    }

    /**
     * Get the decoded font name
     */
    public String decodeName(String face) {
        String name = "";
        if (TextUtils.isEmpty(face)) {
            return name;
        }
        try {
            name = nameDecoder.decodeFontName(face);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return name;
    }

    public List<String> getAllFontNames() {
        ArrayList<String> allFonts = new ArrayList<String>();
        allFonts.addAll(builtinFonts.keySet());
        allFonts.addAll(userFonts.keySet());
        return allFonts;
    }

    public Typeface loadTypefaceFrom(String face, int type) {
        Typeface ret = null;
        if (TextUtils.isEmpty(face)) {
            return ret;
        }
        // Because loadFonts always adds the default entry, the built-in map is non-empty
        // afterwards and later calls do not rescan.
        if (builtinFonts.size() < 1 && userFonts.size() < 1) {
            loadFonts();
        }
        String fontPath = getFontMap(type).get(face);
        if (fontPath == null) {
            return ret;
        }
        try {
            // Paths starting with "fonts/" are read from the APK assets and any other path as a
            // file; a failure is logged and gives null.
            ret = fontPath.startsWith("fonts/") ? Typeface.createFromAsset(APP.getAppContext().getAssets(), fontPath) : Typeface
                    .createFromFile(fontPath);
        } catch (Exception ex) {
            LOG.e(ex);
        }
        return ret;
    }

    public void putFontPath(String name, String path, int type) {
        getFontMap(type).put(name, path);
    }

    public boolean hasFont(String name) {
        return !TextUtils.isEmpty(name) && ((builtinFonts != null && builtinFonts.containsKey(name)) || (userFonts != null && userFonts.containsKey(name)));
    }

    public void addFont(String name, String path) {
        putFontPath(name, path, TYPE_BUILTIN);
    }

    private ArrayMap<String, String> getFontMap(int type) {
        // Any type other than TYPE_USER, including TYPE_RESERVED, selects the built-in map.
        return type == TYPE_USER ? userFonts : builtinFonts;
    }
}
