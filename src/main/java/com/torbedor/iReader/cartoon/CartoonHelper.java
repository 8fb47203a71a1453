/*
 * Keeps the cartoon reader's shared state and settings in static members. Process-wide state is
 * held in static fields: the ready and sensor flags, a head result waiting to be applied, and a
 * list of download results. Most settings are forwarded to the read config from ConfigMgr, or
 * stored as booleans in SPHelper. Read modes are bit fields: the low four bits hold the mode bits,
 * and MODE_BIT_16 marks landscape. ensureReadModeDefaults fills in missing modes, and isPortrait
 * calls it before it reads a mode. The listing methods scan the DRM and image cache directories
 * for entries whose names carry the cartoon directory prefix for a type or book.
 */
package com.torbedor.iReader.cartoon;

import android.content.SharedPreferences;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class CartoonHelper {
    public static final int MODE_NONE = 0;
    public static final int MODE_MASK_LOW2 = 0x0003;
    /**
     * Keeps bits 1, 2, 4 and 8 and drops MODE_BIT_16, so a mode can be split from its orientation
     * bit.
     */
    public static final int MODE_MASK_LOW4 = 0x000F;
    public static final int MODE_FLAG = 0x0001;

    public static final int MODE_BIT_1 = 0x0001;
    public static final int MODE_BIT_2 = 0x0002;
    public static final int MODE_BIT_4 = 0x0004;
    public static final int MODE_BIT_8 = 0x0008;

    /**
     * When set in a stored read mode, the mode is landscape; isPortrait is true only while this
     * bit is clear.
     */
    public static final int MODE_BIT_16 = 0x0010;

    /**
     * 1 | 2 | 8 = 0x0B; hasReadModeFlag uses it for cartoons, so bit 4 alone does not count as a
     * mode there.
     */
    public static final int MODE_BIT_11 = MODE_BIT_1 | MODE_BIT_2 | MODE_BIT_8;
    /**
     * 4 | 8 = 0x0C; if a stored cartoon mode has neither bit, ensureReadModeDefaults treats it as
     * unset.
     */
    public static final int MODE_BIT_12 = MODE_BIT_4 | MODE_BIT_8;

    /**
     * 1 | 4 = 0x05.
     */
    public static final int MODE_BIT_5 = MODE_BIT_1 | MODE_BIT_4;

    public static final int TYPE_CARTOON = 0;
    public static final int TYPE_COMIC = 1;
    public static final int DANMU_LIMIT = 1000;
    public static boolean dataReady;
    public static boolean sensorFlag;
    public static boolean cartoonReady;
    public static CartoonHeadResult headResult;
    /**
     * Starts as an empty list; add and clear recreate it if it was set to null, and the getter
     * hands out this same list rather than a copy.
     */
    public static List<CartoonDownloadResult> downloadResults = new ArrayList<>();

    public static final boolean getSensorFlag() {
        return sensorFlag;
    }

    public static final void setSensorFlag(boolean value) {
        sensorFlag = value;
    }

    public static final void setSensorEnable(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableCartoonSensorEnable(enable);
    }

    public static final boolean isSensorEnable() {
        return ConfigMgr.getInstance().getReadConfig().mCartoonSensorEnable;
    }

    public static final void setChapterDownloadGuide(boolean isShow) {
        SPHelper.getInstance().setBoolean("CartoonGuideChapterDownload", isShow);
    }

    /**
     * For TYPE_CARTOON the result is false only when flag is MODE_NONE and bBit is false, and true
     * otherwise. TYPE_COMIC, and any mode outside the two types, give false.
     */
    public static boolean isReadModeAllowed(int mode, int flag, boolean bBit) {
        boolean result = false;
        switch (mode) {
            case CartoonHelper.TYPE_CARTOON:
                if (flag == CartoonHelper.MODE_NONE && !bBit) {
                    result = false;
                } else {
                    result = true;
                }
                break;
            case CartoonHelper.TYPE_COMIC:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Always returns exactly one bit. With bBit, mode 0 gives 1 and any other mode gives 2.
     * Without bBit, mode TYPE_CARTOON gives 8 when flag is 0 and 4 otherwise, and any other mode
     * gives 8. For example, (flag 3, mode 0, false) gives MODE_BIT_4.
     */
    public static final int computeReadModeFlags(int flag, int mode, boolean bBit) {
        int result = MODE_NONE;
        if (bBit) {
            switch (mode) {
                case MODE_NONE:
                    result = MODE_BIT_1;
                    break;
                default:
                    result = MODE_BIT_2;
                    break;
            }
        } else {
            switch (mode) {
                case CartoonHelper.TYPE_CARTOON:
                    switch (flag) {
                        case MODE_NONE:
                            result = MODE_BIT_8;
                            break;
                        default:
                            result = MODE_BIT_4;
                            break;
                    }
                    break;
                default:
                    result = MODE_BIT_8;
                    break;
            }
        }
        return result;
    }

    public static final void setCartoonReady(boolean bReady) {
        cartoonReady = bReady;
    }

    public static final boolean isCartoonReady() {
        return cartoonReady;
    }

    public static final boolean getDataReady() {
        return dataReady;
    }

    public static final void setDataReady(boolean value) {
        dataReady = value;
    }

    /**
     * Null is ignored; duplicates are kept, since nothing checks whether the entry is already in
     * the list.
     */
    public static final void addDownloadResult(CartoonDownloadResult info) {
        if (info == null) {
            return;
        }
        if (downloadResults == null) {
            downloadResults = new ArrayList<CartoonDownloadResult>();
        }
        downloadResults.add(info);
    }

    /**
     * Empties the shared list in place, so any caller holding the list from getDownloadResults
     * also sees it empty.
     */
    public static final void clearDownloadResults() {
        if (downloadResults == null) {
            downloadResults = new ArrayList<CartoonDownloadResult>();
        }
        downloadResults.clear();
    }

    public static final List<CartoonDownloadResult> getDownloadResults() {
        return downloadResults;
    }

    public static final void setCartoonNetworkAlert(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableCartoonNetworkAlert(enable);
    }

    public static final boolean isCartoonNetAlertEnabled() {
        return ConfigMgr.getInstance().getReadConfig().mCartoonNetAlertEnable;
    }

    public static final void setCartoonDoubleClickZoom(boolean zoom) {
        ConfigMgr.getInstance().getReadConfig().enableCartoonDoubleClickZoom(zoom);
    }

    public static final boolean isCartoonDoubleClickZoomable() {
        return ConfigMgr.getInstance().getReadConfig().mCartoonDoubleClickZoomable;
    }

    /** The settings page's name for the double-tap zoom switch. */
    public static final void setDoubleClickZoomEnable(boolean enable) {
        setCartoonDoubleClickZoom(enable);
    }

    /**
     * Reads the same config field that setDoubleClickZoomEnable writes through
     * setCartoonDoubleClickZoom.
     */
    public static final boolean isDoubleClickZoomEnable() {
        return isCartoonDoubleClickZoomable();
    }

    /** The settings page's name for the "warn when reading over mobile data" switch. */
    public static final void setNetworkPromptEnable(boolean enable) {
        setCartoonNetworkAlert(enable);
    }

    public static final boolean isNetworkPromptEnable() {
        return isCartoonNetAlertEnabled();
    }

    /**
     * A head loaded while another page (such as the recharge page) is in front: it is kept, and
     * the cartoon reader applies it when it resumes (see getHeadResult). A later result replaces
     * an earlier one that was not applied yet.
     */
    public static final void handleHeadResult(CartoonHeadResult result) {
        // A null result does nothing, so a pending head survives it; setHeadResult(null) is what
        // drops it.
        if (result != null) {
            setHeadResult(result);
        }
    }

    public static final void setHeadResult(CartoonHeadResult result) {
        headResult = result;
    }

    public static final CartoonHeadResult getHeadResult() {
        return headResult;
    }

    /**
     * The stored default is false, so the guide shows until setChapterDownloadGuide(true) is
     * called.
     */
    public static final boolean shouldShowChapterDownloadGuide() {
        return !SPHelper.getInstance().getBoolean("CartoonGuideChapterDownload", false);
    }

    /**
     * Stored under "chapter_sort_" plus the key, so each key keeps its own order; an unset key
     * reads as false.
     */
    public static final void setChapterSort(String key, boolean position) {
        SPHelper.getInstance().setBoolean("chapter_sort_" + key, position);
    }

    public static final boolean isChapterSorted(String key) {
        return SPHelper.getInstance().getBoolean("chapter_sort_" + key, false);
    }

    /**
     * Portrait and landscape each have their own key, so hiding the guide in one orientation
     * leaves the other unchanged.
     */
    public static final void setMenuGuideHidden(boolean portrait, boolean hidden) {
        if (portrait) SPHelper.getInstance().setBoolean("MenuGuide_p", hidden);
        else SPHelper.getInstance().setBoolean("MenuGuide_l", hidden);
    }

    public static final void setMenuGuideShown(boolean show) {
        SPHelper.getInstance().setBoolean("MenuGuideFunction", show);
    }

    /**
     * Inverted from setMenuGuideShown: storing true there makes this return false, and an unset
     * key shows the guide.
     */
    public static final boolean shouldShowMenuGuide() {
        return !SPHelper.getInstance().getBoolean("MenuGuideFunction", false);
    }

    public static final boolean isMenuGuideHidden(boolean portrait) {
        if (portrait) return SPHelper.getInstance().getBoolean("MenuGuide_p", false);
        else return SPHelper.getInstance().getBoolean("MenuGuide_l", false);
    }

    /**
     * Writes defaults only where none are stored. A comic mode of 0 becomes 16 | 4 | 2 = 0x16,
     * which is landscape. A cartoon mode with neither bit 4 nor bit 8 set gets bit 8 added, or 8 |
     * 1 = 0x09 when it was 0. It then gets bit 16 if the "ScreenPortrait" preference is false. For
     * example, a cartoon mode of 0x02 with a landscape screen becomes 0x1A. Once bit 8 is stored,
     * later calls change nothing.
     */
    public static void ensureReadModeDefaults() {
        if (ConfigMgr.getInstance().getReadConfig().mComicReadMode == CartoonHelper.MODE_NONE) {
            ConfigMgr.getInstance().getReadConfig().setComicReadMode(MODE_BIT_16 | MODE_BIT_4 | MODE_BIT_2);
        }
        if ((ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & MODE_BIT_12) == 0) {
            int mode = CartoonHelper.MODE_NONE;
            if (ConfigMgr.getInstance().getReadConfig().mCartoonReadMode == CartoonHelper.MODE_NONE)
                mode = CartoonHelper.MODE_BIT_8 | CartoonHelper.MODE_BIT_1;
            else mode = ConfigMgr.getInstance().getReadConfig().mCartoonReadMode | CartoonHelper.MODE_BIT_8;

            SharedPreferences preference = APP.getAppContext().getSharedPreferences(
                    "ReadSetting", APP.getPreferenceMode());
            // The preference defaults to true, so a missing setting gives a portrait mode.
            boolean isPortrait = preference.getBoolean("ScreenPortrait", true);
            if (!isPortrait) mode |= CartoonHelper.MODE_BIT_16;
            ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(mode);
        }
    }

    public static final boolean isPortrait(int mode) {
        // Runs first so that a mode never set reads the orientation written by the defaults rather
        // than raw 0, which would read as portrait.
        ensureReadModeDefaults();
        // TYPE_COMIC reads the comic mode, and every other value, not only TYPE_CARTOON, reads the
        // cartoon mode.
        switch (mode) {
            default:
                return (ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & MODE_BIT_16) == 0;
            case TYPE_COMIC:
                return (ConfigMgr.getInstance().getReadConfig().mComicReadMode & MODE_BIT_16) == 0;
        }
    }

    public static final void setPortraitMode(int mode, boolean isPortrait) {
        // Builds bit 16 (0 or 0x10), then ORs it with the stored low four bits. Any other high bit
        // is dropped; for example, cartoon 0x19 set to portrait becomes 0x09.
        int value = isPortrait ? 0 : 1;
        value <<= 4;
        switch (mode) {
            default:
                value = ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & MODE_MASK_LOW4 | value;
                ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(value);
                break;
            case TYPE_COMIC:
                value = ConfigMgr.getInstance().getReadConfig().mComicReadMode & MODE_MASK_LOW4 | value;
                ConfigMgr.getInstance().getReadConfig().setComicReadMode(value);
                break;
        }
    }

    /**
     * Cartoons count only bits 1, 2 and 8, so 0x04 gives false. Comics count any of the low four
     * bits. An unknown type gives true.
     */
    public static boolean hasReadModeFlag(int type, int mode) {
        switch (type) {
            case TYPE_CARTOON:
                return (mode & MODE_BIT_11) != 0;
            case TYPE_COMIC:
                return (mode & MODE_MASK_LOW4) != 0;
        }
        return true;
    }

    /**
     * bit true clears bits 1 and 2, and bit false clears bits 4 and 8; flag is then ORed in as
     * given. For example, comic 0x16 with bit false and flag 8 gives 0x16 & ~0x0C = 0x12, then
     * 0x1A. Any other type value writes the cartoon mode.
     */
    public static final void setReadModeBits(boolean bit, int mode, int flag) {
        int mask = 0;
        if (bit) {
            mask = MODE_BIT_1 | MODE_BIT_2;
        } else {
            mask = MODE_BIT_4 | MODE_BIT_8;
        }
        mask = ~mask;
        switch (mode) {
            default:
                flag = ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & mask | flag;
                ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(flag);
                break;
            case CartoonHelper.TYPE_COMIC:
                flag = ConfigMgr.getInstance().getReadConfig().mComicReadMode & mask | flag;
                ConfigMgr.getInstance().getReadConfig().setComicReadMode(flag);
                break;
        }
    }

    public static final ArrayList<String> listDrmCartoonDirs(final int type) {
        final ArrayList<String> filePaths = new ArrayList<String>();
        File file = new File(PATH.getDRMDir());
        if (file.exists() && file.isDirectory()) {
            // listFiles serves only to visit the names: accept collects the matches and returns
            // false, so the returned array is empty and is discarded.
            file.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    // A match is the prefix for the type found anywhere in the name, not only at
                    // its start. A missing directory gives an empty list.
                    if (filename.indexOf(PATH.getCartoonDirNameStart(String.valueOf(type))) >= 0) {
                        filePaths.add(dir.getAbsolutePath() + File.separator + filename);
                    }
                    return false;
                }
            });
        }
        return filePaths;
    }

    public static final ArrayList<String> listCartoonCacheDirs(final int type) {
        final ArrayList<String> filePaths = new ArrayList<String>();
        File file = new File(PATH.getCartoonCacheDir());
        if (file.exists() && file.isDirectory()) {
            // Same visiting pattern as listDrmCartoonDirs: matches are collected in accept, and
            // the array listFiles returns is thrown away.
            file.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.indexOf(PATH.getCartoonDirNameStart(String.valueOf(type))) >= 0) {
                        filePaths.add(dir.getAbsolutePath() + File.separator + filename);
                    }
                    return false;
                }
            });
        }
        return filePaths;
    }


    /**
     * Entries of the cartoon image cache directory that belong to the book, for either cartoon
     * type: names "cartoon<type>_<bookId>" exactly, or followed by '_', '.' or '/'.
     */
    public static final ArrayList<String> getImageCachePaths(int bookId) {
        return listBookEntries(PATH.getCartoonCacheDir(), bookId);
    }

    /** Entries of the DRM directory holding the book's decoded images, named as above. */
    public static final ArrayList<String> getDecodedImagePaths(int bookId) {
        return listBookEntries(PATH.getDRMDir(), bookId);
    }

    private static ArrayList<String> listBookEntries(String dirPath, int bookId) {
        ArrayList<String> paths = new ArrayList<String>();
        File dir = new File(dirPath);
        // list() returns null for a path that is not a directory or cannot be read, and both cases
        // end in an empty list.
        String[] names = dir.isDirectory() ? dir.list() : null;
        if (names == null) {
            return paths;
        }
        // One prefix per type, so a book's entries are found whether they were stored as cartoon
        // or comic.
        String[] prefixes = {
                PATH.getCartoonDirNameStart(String.valueOf(TYPE_CARTOON)) + bookId,
                PATH.getCartoonDirNameStart(String.valueOf(TYPE_COMIC)) + bookId
        };
        for (String name : names) {
            for (String prefix : prefixes) {
                // The name must end at the prefix or go on with '_', '.' or '/'; with prefix P12,
                // "P12_3" and "P12.dat" match but "P123" of book 123 does not. The charAt index is
                // in range because startsWith without equals means the name is longer than the
                // prefix.
                if (name.equals(prefix) || (name.startsWith(prefix)
                        && "_./".indexOf(name.charAt(prefix.length())) >= 0)) {
                    paths.add(dir.getAbsolutePath() + File.separator + name);
                    // Stops after the first matching prefix, so a name is added at most once.
                    break;
                }
            }
        }
        return paths;
    }
}
