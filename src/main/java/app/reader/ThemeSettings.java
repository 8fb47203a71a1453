/*
 * The user's last theme overrides live in the "theme_user_last" preferences file: padding,
 * spacing, font color and day background. A value of -1 means unset. load() starts from a fresh
 * instance whose fields hold that value and reads each key with the current field as fallback, so
 * absent keys stay unset. Each setter updates its field and writes the same key through
 * Util.setSetting. hasPaddingTop and hasDayTheme test the sentinel to tell whether an override
 * exists.
 */
package app.reader;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ThemeSettings {
    /**
     * Because -1 marks unset, a stored -1 cannot be told apart from no value; for fontColor that
     * includes opaque white, 0xFFFFFFFF.
     */
    public static final int   UNSET_INT   = -1;
    public static final float UNSET_FLOAT = -1;

    public SharedPreferences preferences;

    public float paddingTop = UNSET_FLOAT;
    public float paddingTopBackup = UNSET_FLOAT;
    public float paddingLeft = UNSET_FLOAT;
    public float lineSpace = UNSET_FLOAT;
    public float sectSpace = UNSET_FLOAT;


    public int fontColor = UNSET_INT;

    public boolean dayUseBgImg = false;
    public int dayBgColor = UNSET_INT;
    public String dayBgImgPath;

    public ThemeSettings() {
        // The constructor opens the file so that setters on any instance persist to it.
        preferences = APP.getAppContext().getSharedPreferences("theme_user_last", APP.getPreferenceMode());
    }

    public static ThemeSettings load() {
        ThemeSettings ret = new ThemeSettings();
        SharedPreferences preferences = APP.getAppContext().getSharedPreferences("theme_user_last", APP.getPreferenceMode());
        ret.paddingTop = preferences.getFloat("PaddingTop", ret.paddingTop);
        // paddingTopBackup has its own key and falls back to paddingTop when never stored.
        ret.paddingTopBackup = preferences.getFloat("PaddingTopBackup", ret.paddingTop);
        ret.paddingLeft = preferences.getFloat("PaddingLeft", ret.paddingLeft);
        ret.lineSpace = preferences.getFloat("LineSpace", ret.lineSpace);
        ret.sectSpace = preferences.getFloat("SectSpace", ret.sectSpace);


        ret.fontColor = preferences.getInt("FontColor", ret.fontColor);

        ret.dayBgColor = preferences.getInt("DayBgColor", ret.dayBgColor);
        ret.dayUseBgImg = preferences.getBoolean("DayUseBgImg", ret.dayUseBgImg);
        // The fallback is null, so a missing path stays null.
        ret.dayBgImgPath = preferences.getString("DayBgImgPath", ret.dayBgImgPath);

        return ret;
    }

    public void setDayUseBgImg(boolean use) {
        this.dayUseBgImg = use;
        Util.setSetting(preferences, "DayUseBgImg", dayUseBgImg);
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
        Util.setSetting(preferences, "PaddingLeft", paddingLeft);
    }

    public void setPaddingTopBackup(float topBackup) {
        this.paddingTopBackup = topBackup;
        Util.setSetting(preferences, "PaddingTopBackup", paddingTopBackup);
    }

    public void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
        Util.setSetting(preferences, "PaddingTop", paddingTop);
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
        Util.setSetting(preferences, "FontColor", fontColor);
    }

    public boolean hasPaddingTop() {
        // Exact comparison works because -1 is stored and read back exactly.
        return paddingTop != UNSET_FLOAT;
    }

    public void setLineSpace(float lineSpace) {
        this.lineSpace = lineSpace;

        Util.setSetting(preferences, "LineSpace", lineSpace);
    }



    public void setSectSpace(float sectSpace) {
        this.sectSpace = sectSpace;
        Util.setSetting(preferences, "SectSpace", sectSpace);
    }

    public boolean hasDayTheme() {
        // True once any of the three is set; with both colors at -1 and dayUseBgImg false it is
        // false, and setting only dayUseBgImg to true makes it true. The image path is not
        // checked.
        return !(fontColor == UNSET_INT && dayBgColor == UNSET_INT && !dayUseBgImg);
    }

    public void setDayBgColor(int bgColor) {
        this.dayBgColor = bgColor;
        Util.setSetting(preferences, "DayBgColor", bgColor);
    }

    public void setDayBgImgPath(String dayBgImgPath) {
        this.dayBgImgPath = dayBgImgPath;
        Util.setSetting(preferences, "DayBgImgPath", dayBgImgPath);
    }
}
