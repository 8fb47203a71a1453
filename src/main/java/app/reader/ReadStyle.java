/*
 * Reading-layout spacing is kept in a named SharedPreferences file: line spacing, section spacing,
 * indent, style name and thumbnail. loadStyle builds an instance, and its constructor first
 * rewrites the static default fields for the device's screen-size bucket. Stored values are then
 * read with those defaults as fallbacks, so that order matters. Each setter updates the field and
 * writes the same key back through Util.setSetting. The static defaults are shared, and every
 * construction overwrites them.
 */
package app.reader;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class ReadStyle {

    /**
     * UNIT_SCALE is 1, so each derived constant equals its literal, for example LINE_SPACE_SMALL
     * is 0.22.
     */
    public static final float UNIT_SCALE           = 1.0f;
    public static final float LINE_SPACE_SMALL     = 0.22f * UNIT_SCALE;
    public static final float HALF_SCALE           = 0.5f * UNIT_SCALE;
    public static final float HALF_SCALE_BACKUP    = 0.5f * UNIT_SCALE;
    public static final float LINE_SPACE_ALT       = 0.22f * UNIT_SCALE;
    public static final float SMALL_UNIT_SCALE     = 0.1f * UNIT_SCALE;
    public static final float SMALL_UNIT_SCALE_ALT = 0.1f * UNIT_SCALE;
    public static final float SMALL_UNIT_SCALE_TWO = 0.1f * UNIT_SCALE;

    /**
     * These mutable statics start with phone-like values and are reset by every ReadStyle
     * constructor.
     */
    public static float defaultSectSpace = HALF_SCALE;
    public static float defaultMinSpace = SMALL_UNIT_SCALE;
    public static float defaultLineSpace = LINE_SPACE_SMALL;
    public static float defaultParagraphScale = 1f;
    public static float defaultParagraphGap = 0.3f;
    public static float defaultIndentScale = 1.2f;


    public static final float SCALE_NORMAL   = 1.0f * UNIT_SCALE;
    public static final float SCALE_MEDIUM   = 0.8f * UNIT_SCALE;
    public static final float SCALE_LARGE    = 1.2f * UNIT_SCALE;
    public static final float SCALE_LARGE_ALT = 1.2f * UNIT_SCALE;
    public static final float SCALE_ONE = 1.0f * UNIT_SCALE;
    public static final float SCALE_WIDE = 1.2f * UNIT_SCALE;

    public static final float SPACE_SMALL = 0.3f * UNIT_SCALE;
    public static final float SPACE_MEDIUM = 0.3f * UNIT_SCALE;
    public static final float SPACE_WIDE = 0.4f * UNIT_SCALE;

    public static final float GAP_SMALL = 0.3f * UNIT_SCALE;

    public SharedPreferences preferences;

    public String styleName, styleThumb;
    public float lineSpace;
    public float sectSpace;
    public float indentChar;


    public static ReadStyle loadStyle(String sp) {
        ReadStyle ret = new ReadStyle();
        SharedPreferences preferences = APP.getAppContext().getSharedPreferences(sp, APP.getPreferenceMode());
        ret.setPreferences(preferences);

        // The fallback "@string/custom" and any stored name go to APP.getString, with the raw
        // value as the second argument.
        String defStyle = preferences.getString("StyleName", "@string/custom");
        ret.styleName = APP.getString(defStyle, defStyle);
        ret.styleThumb = preferences.getString("StyleThumb", null);
        // Fallbacks are read after the constructor has run, so they follow the screen bucket; on a
        // TEN device a missing LineSpace yields 0.4.
        ret.lineSpace = preferences.getFloat("LineSpace", ReadStyle.defaultLineSpace);
        ret.sectSpace = preferences.getFloat("SectSpace", ReadStyle.defaultSectSpace);
        // The indent default of 2 does not depend on the device.
        ret.indentChar = preferences.getFloat("IndentChar", 2);
        return ret;
    }

    /**
     * Only loadStyle calls this, so instances built directly with the constructor keep preferences
     * null.
     */
    private void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setLineSpace(float lineSpace) {
        this.lineSpace = lineSpace;
        Util.setSetting(preferences, "LineSpace", lineSpace);
    }

    public void setIndentChar(float indentChar) {
        this.indentChar = indentChar;
        Util.setSetting(preferences, "IndentChar", indentChar);
    }

    public void setSectSpace(float sectSpace) {
        this.sectSpace = sectSpace;
        Util.setSetting(preferences, "SectSpace", sectSpace);
    }

    public ReadStyle() {
        // Sizes THREE to SIX get section space SCALE_NORMAL - HALF_SCALE = 1.0 - 0.5 = 0.5 and
        // paragraph scale 1.0.
        switch (DeviceInfor.getScreenInch()) {
            case THREE:
            case FOUR:
            case FIVE:
            case SIX:
                defaultLineSpace = LINE_SPACE_SMALL;
                defaultSectSpace = SCALE_NORMAL - HALF_SCALE;
                defaultMinSpace = SMALL_UNIT_SCALE;
                defaultParagraphScale = SCALE_ONE;
                defaultParagraphGap = SPACE_SMALL;
                defaultIndentScale = SCALE_WIDE;
                break;
            // SEVEN differs from small phones only in paragraph scale, 0.8 instead of 1.0.
            case SEVEN:
                defaultLineSpace = LINE_SPACE_SMALL;
                defaultSectSpace = SCALE_NORMAL - HALF_SCALE;
                defaultMinSpace = SMALL_UNIT_SCALE;
                defaultParagraphScale = SCALE_MEDIUM;
                defaultParagraphGap = SPACE_MEDIUM;
                defaultIndentScale = SCALE_WIDE;
                break;
            // TEN widens line space to 0.4 and section space to the full 1.0.
            case TEN:
                defaultLineSpace = 0.4f;
                defaultSectSpace = SCALE_NORMAL;
                defaultMinSpace = SMALL_UNIT_SCALE;
                defaultParagraphScale = SCALE_ONE;
                defaultParagraphGap = SPACE_SMALL;
                defaultIndentScale = SCALE_WIDE;
                break;
            // Unmatched sizes get the same values as small phones, since HALF_SCALE equals 1.0 -
            // 0.5.
            default:
                defaultLineSpace = LINE_SPACE_SMALL;
                defaultSectSpace = HALF_SCALE;
                defaultMinSpace = SMALL_UNIT_SCALE;
                defaultParagraphScale = SCALE_ONE;
                defaultParagraphGap = SPACE_SMALL;
                defaultIndentScale = SCALE_WIDE;
                break;
        }
    }
}
