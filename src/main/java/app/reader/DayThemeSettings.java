/*
 * Holds the day-theme look for one named preference file: text and background colors, whether a
 * background image is used and its path, font families, info-bar colors and font, a thumbnail and
 * a theme name. load opens the SharedPreferences file named by layoutOrigin and keeps it on the
 * instance. It then fills the fields from that file, with a default for each missing key. Each
 * value setter updates its field and writes the same key back through Util.setSetting, so the next
 * load of that file reads the new value.
 */
package app.reader;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class DayThemeSettings {
    /**
     * load reads these keys and the setters write them, so renaming one leaves values already
     * stored under the old name unread.
     */
    private static final String DAY_THEME_NAME = "DayThemeName";
    private static final String DAY_THUMB = "DayThumb";
    private static final String DAY_FONT_COLOR = "DayFontColor";
    private static final String DAY_BG_COLOR = "DayBgColor";
    private static final String DAY_USE_BG_IMG = "DayUseBgImg";
    private static final String NIGHT_MODE = "NightMode";
    private static final String DAY_BG_IMG_PATH = "DayBgImgPath";
    private static final String DAY_FONT_FAMILY = "DayFontFamily";
    private static final String DAY_INFO_FONT_COLOR = "DayInfoFontColor";
    private static final String DAY_INFO_BG_COLOR = "DayInfoBgColor";
    private static final String DAY_INFO_FONT_FAMILY = "DayInfoFontFamily";

    /**
     * Every setter writes through this file, so it has to be set before any setter is called; load
     * sets it before reading.
     */
    public SharedPreferences prefs;
    public String dayExtraText;
    public String dayThumb;
    public int dayFontColor;
    public int dayBgColor;
    public boolean dayUseBgImg;
    public boolean nightMode;
    public String dayBgImgPath;
    public String dayFontFamily;
    public int dayInfoFontColor;
    public int dayInfoBgColor;
    public String dayInfoFontFamily;
    public int dayExtra;
    public String dayThemeName;

    /**
     * Returns a new instance on each call; a change made through one instance's setters reaches
     * another instance only when it is loaded again.
     */
    public static final DayThemeSettings load(String layoutOrigin) {
        DayThemeSettings settings = new DayThemeSettings();
        // layoutOrigin is the preference file name, so each layout origin keeps its own
        // independent day-theme values.
        SharedPreferences prefs = APP.getAppContext().getSharedPreferences(
                layoutOrigin, APP.getPreferenceMode());
        settings.setPrefs(prefs);
        // With no stored name the placeholder "@string/custom" is used. The raw value is passed to
        // APP.getString as both arguments, and the field keeps that call's result rather than the
        // stored text.
        String dayThemeName = prefs.getString(DAY_THEME_NAME, "@string/custom");
        settings.dayThemeName = APP.getString(dayThemeName, dayThemeName);
        settings.dayThumb = prefs.getString(DAY_THUMB, null);
        settings.dayFontColor = prefs.getInt(DAY_FONT_COLOR, Color.BLACK);
        settings.dayBgColor = prefs.getInt(DAY_BG_COLOR, 0xfffffafa);
        settings.dayUseBgImg = prefs.getBoolean(DAY_USE_BG_IMG, false);
        settings.nightMode = prefs.getBoolean(NIGHT_MODE, false);
        settings.dayBgImgPath = prefs.getString(DAY_BG_IMG_PATH, null);
        settings.dayFontFamily = prefs.getString(DAY_FONT_FAMILY, null);
        settings.dayInfoFontColor = prefs.getInt(DAY_INFO_FONT_COLOR, Color.BLACK);
        // The info-bar background falls back to 0, while the main background above gets its own
        // color constant.
        settings.dayInfoBgColor = prefs.getInt(DAY_INFO_BG_COLOR, 0);
        settings.dayInfoFontFamily = prefs.getString(DAY_INFO_FONT_FAMILY, null);
        return settings;
    }

    /**
     * Keeps the field and the stored key in step, so the flag survives a reload.
     */
    public void setDayUseBgImg(boolean dayUseBgImg) {
        this.dayUseBgImg = dayUseBgImg;
        Util.setSetting(prefs, DAY_USE_BG_IMG, dayUseBgImg);
    }

    public void setDayFontColor(int dayFontColor) {
        this.dayFontColor = dayFontColor;
        Util.setSetting(prefs, DAY_FONT_COLOR, dayFontColor);
    }

    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void setDayInfoFontFamily(String dayInfoFontFamily) {
        this.dayInfoFontFamily = dayInfoFontFamily;
        Util.setSetting(prefs, DAY_INFO_FONT_FAMILY, dayInfoFontFamily);
    }

    /**
     * Stores the text as given, while load passes the stored value through APP.getString again on
     * the next read.
     */
    public void setDayThemeName(String dayThemeName) {
        this.dayThemeName = dayThemeName;
        Util.setSetting(prefs, DAY_THEME_NAME, dayThemeName);
    }

    public void setDayInfoBgColor(int dayInfoBgColor) {
        this.dayInfoBgColor = dayInfoBgColor;
        Util.setSetting(prefs, DAY_INFO_BG_COLOR, dayInfoBgColor);
    }

    public void setDayInfoFontColor(int dayInfoFontColor) {
        this.dayInfoFontColor = dayInfoFontColor;
        Util.setSetting(prefs, DAY_INFO_FONT_COLOR, dayInfoFontColor);
    }

    public void setDayThumb(String dayThumb) {
        this.dayThumb = dayThumb;
        Util.setSetting(prefs, DAY_THUMB, dayThumb);
    }

    public void setDayBgColor(int dayBgColor) {
        this.dayBgColor = dayBgColor;
        Util.setSetting(prefs, DAY_BG_COLOR, dayBgColor);
    }

    public void setDayFontFamily(String dayFontFamily) {
        this.dayFontFamily = dayFontFamily;
        Util.setSetting(prefs, DAY_FONT_FAMILY, dayFontFamily);
    }

    public void setDayBgImgPath(String dayBgImgPath) {
        this.dayBgImgPath = dayBgImgPath;
        Util.setSetting(prefs, DAY_BG_IMG_PATH, dayBgImgPath);
    }
}
