package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;
import android.util.Xml;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.reader.DayThemeSettings;
import app.reader.PageLayoutSettings;
import app.reader.ReadStyle;
import app.reader.SortableItem;
import app.reader.ThemeConstants;
import app.reader.ThemeSettings;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds the reader settings (Config_Read), the app settings (Config_General), the user's own theme
 * values and the lists of themes, styles and layouts to choose from. Each theme, style and layout
 * is a SharedPreferences file of its name; the built-in ones get their values on first use.
 */
public class ConfigMgr {

    public static final String USER_THEME = "theme_user";

    /**
     * Built-in themes: file, name, font color, background color.
     */
    public static final Object[][] THEMES = {
            {ThemeConstants.BG_1, "@string/theme_bg1", 0xFF333333, 0xFFF6F1E7},
            {ThemeConstants.BG_2, "@string/theme_bg2", 0xFF2E3B2F, 0xFFCCE8CF},
            {ThemeConstants.BG_3, "@string/theme_bg3", 0xFF4A3C2A, 0xFFE9DFC7},
            {ThemeConstants.BG_5, "@string/theme_bg5", 0xFF2B3440, 0xFFDDE6F0},
            {ThemeConstants.BG_EYE_CARE, "@string/theme_bg_huyan", 0xFF2D3A2E, 0xFFC7EDCC},
            {ThemeConstants.PAGER_THEME, "@string/theme_pager", 0xFF3B3024, 0xFFF5EBD7},
            {ThemeConstants.BG_NIGHT_7, "@string/theme_bg_yejian7", 0xFF5A5A5A, 0xFF121212},
    };

    /**
     * Built-in styles: file, name, line space, section space.
     */
    public static final Object[][] STYLES = {
            {Config_Read.STYLE_DEFAULT, "@string/def", 0.22f, 0.5f},
            {"theme_style_publish", "@string/publish", 0.3f, 0.6f},
            {"theme_style_web", "@string/web", 0.15f, 0.3f},
            {"theme_style_fresh", "@string/fresh", 0.4f, 0.8f},
    };

    /**
     * Built-in layouts: file and name.
     */
    public static final String[][] LAYOUTS = {
            {ThemeConstants.LAYOUT_PHONE35_WANGWEN, "@string/custom"},
            {ThemeConstants.LAYOUT_PAD70, "@string/custom"},
            {ThemeConstants.LAYOUT_PAD100, "@string/custom"},
    };

    public static volatile ConfigMgr instance;

    public Config_Read mReadConfig;
    public Config_General mGeneralConfig;
    /**
     * The reader is in free (ad) mode, as the last load said.
     */
    public boolean mFreeMode;
    /**
     * A book is opening from a restored database backup.
     */
    public boolean mBakDBBookOpening;

    public static ConfigMgr getInstance() {
        if (instance == null) {
            synchronized (ConfigMgr.class) {
                if (instance == null) {
                    instance = new ConfigMgr();
                }
            }
        }
        return instance;
    }

    public ConfigMgr() {
        mGeneralConfig = new Config_General();
        // the built-in themes get their values before the reader's theme is read from them
        getThemes();
        mReadConfig = new Config_Read();
    }

    public Config_Read getReadConfig() {
        return mReadConfig;
    }

    public Config_General getGeneralConfig() {
        return mGeneralConfig;
    }

    /**
     * The user's last own theme values.
     */
    public ThemeSettings getConfig_UserStore() {
        return ThemeSettings.load();
    }

    /**
     * Reads both setting groups from their files again.
     */
    public void load(boolean freeMode) {
        mFreeMode = freeMode;
        mReadConfig.load();
        mGeneralConfig.load();
    }

    // ---------------------------------------------------------------- themes, styles, layouts

    private static SharedPreferences prefs(String name) {
        return APP.getAppContext().getSharedPreferences(name, APP.getPreferenceMode());
    }

    private static SortableItem item(String path, String name, String thumb, int order) {
        SortableItem item = new SortableItem();
        item.path = path;
        item.name = name;
        item.description = thumb;
        item.sortOrder = order;
        return item;
    }

    /**
     * The themes by file name, in their order; the user's theme last.
     */
    public Map<String, SortableItem> getThemes() {
        Map<String, SortableItem> map = new LinkedHashMap<String, SortableItem>();
        for (int i = 0; i < THEMES.length; i++) {
            String path = (String) THEMES[i][0];
            SharedPreferences prefs = prefs(path);
            if (!prefs.contains("DayThemeName")) {
                DayThemeSettings theme = DayThemeSettings.load(path);
                theme.setDayThemeName((String) THEMES[i][1]);
                theme.setDayFontColor((Integer) THEMES[i][2]);
                theme.setDayBgColor((Integer) THEMES[i][3]);
                theme.setDayUseBgImg(false);
            }
            map.put(path, item(path, prefs.getString("DayThemeName", (String) THEMES[i][1]),
                    prefs.getString("DayThumb", null), i));
        }
        map.put(USER_THEME, item(USER_THEME, "@string/custom", null, THEMES.length));
        return map;
    }

    public Map<String, SortableItem> getStyles() {
        Map<String, SortableItem> map = new LinkedHashMap<String, SortableItem>();
        for (int i = 0; i < STYLES.length; i++) {
            String path = (String) STYLES[i][0];
            SharedPreferences prefs = prefs(path);
            if (!prefs.contains("StyleName")) {
                ReadStyle style = ReadStyle.loadStyle(path);
                prefs.edit().putString("StyleName", (String) STYLES[i][1]).apply();
                style.setLineSpace((Float) STYLES[i][2]);
                style.setSectSpace((Float) STYLES[i][3]);
            }
            map.put(path, item(path, prefs.getString("StyleName", (String) STYLES[i][1]),
                    prefs.getString("StyleThumb", null), i));
        }
        map.put(USER_THEME, item(USER_THEME, "@string/custom", null, STYLES.length));
        return map;
    }

    public Map<String, SortableItem> getLayouts() {
        Map<String, SortableItem> map = new LinkedHashMap<String, SortableItem>();
        for (int i = 0; i < LAYOUTS.length; i++) {
            String path = LAYOUTS[i][0];
            SharedPreferences prefs = prefs(path);
            if (!prefs.contains("LayoutName")) {
                prefs.edit().putString("LayoutName", LAYOUTS[i][1]).apply();
            }
            map.put(path, item(path, prefs.getString("LayoutName", LAYOUTS[i][1]),
                    prefs.getString("LayoutThumb", null), i));
        }
        map.put(USER_THEME, item(USER_THEME, "@string/custom", null, LAYOUTS.length));
        return map;
    }

    /**
     * The files that hold the settings, themes, styles and layouts.
     */
    public String[] getConfigFileNames() {
        String[] names = new String[THEMES.length + STYLES.length + LAYOUTS.length + 4];
        int n = 0;
        names[n++] = Config_Read.PREF_NAME;
        names[n++] = Config_General.PREF_NAME;
        names[n++] = USER_THEME;
        names[n++] = "theme_user_last";
        for (Object[] theme : THEMES) {
            names[n++] = (String) theme[0];
        }
        for (Object[] style : STYLES) {
            names[n++] = (String) style[0];
        }
        for (String[] layout : LAYOUTS) {
            names[n++] = layout[0];
        }
        return names;
    }

    /**
     * Packs the settings files into a zip at path, for a backup; false when it failed.
     */
    public boolean saveToZipFile(String path) {
        FILE.createDirWithFile(path);
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(path));
            byte[] buf = new byte[8192];
            for (String name : getConfigFileNames()) {
                File file = new File(PATH.getSharePrefsDir() + name + ".xml");
                if (!file.exists()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        zip.write(buf, 0, n);
                    }
                } finally {
                    Util.close(in);
                }
                zip.closeEntry();
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            Util.close(zip);
        }
    }

    /**
     * Puts back the settings of a zip that saveToZipFile made and reads them again; false when it
     * failed. Each file's values go through its SharedPreferences, which hold them in memory.
     */
    public boolean restoreFromZipFile(String path) {
        if (!FILE.isExist(path)) {
            return false;
        }
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new FileInputStream(path));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = new File(entry.getName()).getName();
                if (entry.isDirectory() || !name.endsWith(".xml")) {
                    continue;
                }
                restorePrefs(prefs(name.substring(0, name.length() - 4)), zip);
            }
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            Util.close(zip);
        }
        load(mFreeMode);
        return true;
    }

    /**
     * Reads a SharedPreferences XML file and writes its values into prefs, replacing all before.
     */
    private static void restorePrefs(SharedPreferences prefs, InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        SharedPreferences.Editor editor = prefs.edit().clear();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                String key = parser.getAttributeValue(null, "name");
                String value = parser.getAttributeValue(null, "value");
                if (key != null) {
                    if ("string".equals(tag)) {
                        editor.putString(key, parser.nextText());
                    } else if ("int".equals(tag)) {
                        editor.putInt(key, Integer.parseInt(value));
                    } else if ("long".equals(tag)) {
                        editor.putLong(key, Long.parseLong(value));
                    } else if ("float".equals(tag)) {
                        editor.putFloat(key, Float.parseFloat(value));
                    } else if ("boolean".equals(tag)) {
                        editor.putBoolean(key, Boolean.parseBoolean(value));
                    }
                }
            }
            event = parser.next();
        }
        editor.commit();
    }
}
