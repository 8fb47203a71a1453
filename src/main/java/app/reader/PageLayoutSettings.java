/*
 * Loads and saves the page layout held in one named preference file: thumbnail, system and info
 * bar visibility, info bar height, and, per reading mode, a real-book scroll flag with four
 * paddings and four margins. Constructing an instance picks screen-size defaults into static
 * fields shared by all instances. load relies on that, because it constructs the instance before
 * reading any padding. The mode argument selects which key set load reads: one-page, two-page or
 * scroll keys, each with its own suffix. The padding setters write one value to the keys of all
 * three modes at once.
 */
package app.reader;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import app.util2.CartoonConfig;

public class PageLayoutSettings {
    /**
     * Mode codes passed to load; each picks the suffix (One, Two, Scroll) that the padding and
     * margin keys carry.
     */
    public static final int MODE_THREE_SCROLL = 3;
    public static final int MODE_ONE_PAGE = 0;
    public static final int MODE_TWO_PAGE = 1;

    /**
     * Three preset sets of padding and margin defaults, chosen by screen size in the constructor;
     * bottom padding is 0.04 in all three.
     */
    public static final float SMALL_PADDING_LEFT = 0.1f;
    public static final float SMALL_PADDING_TOP = 0.1f;
    public static final float SMALL_PADDING_BOTTOM = 0.04f;
    public static final float SMALL_MARGIN_LEFT = 0.15f;
    public static final float SMALL_MARGIN_TOP = 0.04f;
    public static final float SMALL_MARGIN_RIGHT = 0.15f;
    public static final float MEDIUM_PADDING_LEFT = 0.15f;
    public static final float MEDIUM_PADDING_TOP = 0.15f;
    public static final float MEDIUM_PADDING_BOTTOM = 0.04f;
    public static final float MEDIUM_MARGIN_LEFT = 0.2f;
    public static final float MEDIUM_MARGIN_TOP = 0.03f;
    public static final float MEDIUM_MARGIN_RIGHT = 0.2f;
    public static final float LARGE_PADDING_LEFT = 0.2f;
    public static final float LARGE_PADDING_TOP = 0.2f;
    public static final float LARGE_PADDING_BOTTOM = 0.04f;
    public static final float LARGE_MARGIN_LEFT = 0.2f;
    public static final float LARGE_MARGIN_TOP = 0.03f;
    public static final float LARGE_MARGIN_RIGHT = 0.2f;
    /**
     * Static, so each construction overwrites them for every instance; until the first
     * construction they hold the small set.
     */
    public static float defaultPaddingLeft = SMALL_PADDING_LEFT;
    public static float defaultPaddingTop = SMALL_PADDING_TOP;
    public static float defaultMarginLeft = SMALL_MARGIN_LEFT;
    public static float defaultMarginTop = SMALL_MARGIN_TOP;
    public static float defaultPaddingBottom = SMALL_PADDING_BOTTOM;
    public static float defaultMarginRight = SMALL_MARGIN_RIGHT;

    public String layoutName;

    public SharedPreferences prefs;
    public String layoutThumb;
    public boolean showSysBar;
    public boolean showInfoBar;
    public float infoBarHeight;

    public int mode;
    public boolean realBookScroll;
    public float paddingLeft;
    public float paddingRight;
    public float paddingTop;
    public float paddingBottom;
    public float marginLeft;
    public float marginRight;
    public float marginTop;
    public float marginBottom;

    /**
     * Runs for each new instance, including the one made by every load call, so the static
     * defaults are reset from the current DeviceInfor.getScreenInch result each time. Example: on
     * a SEVEN device defaultPaddingLeft becomes 0.15 and defaultMarginLeft 0.2.
     */
    public PageLayoutSettings() {
        // Screen-size dependent defaults
        switch (DeviceInfor.getScreenInch()) {
            case SEVEN:
                defaultPaddingLeft = MEDIUM_PADDING_LEFT;
                defaultPaddingTop = MEDIUM_PADDING_TOP;
                defaultPaddingBottom = MEDIUM_PADDING_BOTTOM;
                defaultMarginLeft = MEDIUM_MARGIN_LEFT;
                defaultMarginTop = MEDIUM_MARGIN_TOP;
                defaultMarginRight = MEDIUM_MARGIN_RIGHT;
                break;
            case TEN:
                defaultPaddingLeft = LARGE_PADDING_LEFT;
                defaultPaddingTop = LARGE_PADDING_TOP;
                defaultPaddingBottom = LARGE_PADDING_BOTTOM;
                defaultMarginLeft = LARGE_MARGIN_LEFT;
                defaultMarginTop = LARGE_MARGIN_TOP;
                defaultMarginRight = LARGE_MARGIN_RIGHT;
                break;
            case SIX:
            case FIVE:
            case FOUR:
            case THREE:
            // Screen sizes SIX and below, and any other value, share the small presets.
            default:
                defaultPaddingLeft = SMALL_PADDING_LEFT;
                defaultPaddingTop = SMALL_PADDING_TOP;
                defaultPaddingBottom = SMALL_PADDING_BOTTOM;
                defaultMarginLeft = SMALL_MARGIN_LEFT;
                defaultMarginTop = SMALL_MARGIN_TOP;
                defaultMarginRight = SMALL_MARGIN_RIGHT;
                break;
        }
    }

    /**
     * The instance is built on the next line before any key is read, so the one-page padding
     * defaults used below match the device. A mode value that matches no case leaves
     * realBookScroll false and every padding and margin at 0.
     */
    public static PageLayoutSettings load(String layoutOrigin, int mode) {
        PageLayoutSettings settings = new PageLayoutSettings();
        SharedPreferences prefs = APP.getAppContext().getSharedPreferences(
                layoutOrigin, APP.getPreferenceMode());
        settings.setPrefs(prefs);
        // The name falls back to "@string/custom", and the field keeps the APP.getString result,
        // with the raw value passed as both arguments.
        String layoutName = prefs.getString("LayoutName", "@string/custom");
        settings.layoutName = APP.getString(layoutName, layoutName);
        settings.layoutThumb = prefs.getString("LayoutThumb", null);
        settings.showSysBar = prefs.getBoolean("ShowSysBar", false);
        settings.showInfoBar = prefs.getBoolean("ShowInfoBar", true);
        settings.infoBarHeight = prefs.getFloat("InfoBarHEIGHT", 0.2f);

        switch (mode) {
            case MODE_ONE_PAGE:
                settings.realBookScroll = prefs.getBoolean("RealBookOne", true);
                settings.paddingLeft = prefs.getFloat("PaddingLOne", defaultPaddingLeft);
                // Right padding falls back to the left-padding default, in line with
                // setPaddingLeft, which stores one value for both sides.
                settings.paddingRight = prefs.getFloat("PaddingROne", defaultPaddingLeft);
                float paddingTop = prefs.getFloat("PaddingTOne", defaultPaddingTop);
                // This layout stretches its top padding by 4/3 while the flag is set
                if ("theme_layout_phone35_wangwen".equals(layoutOrigin)) {
                    // The stretch is applied only on reading. With a stored 0.15 and the flag set,
                    // paddingTop becomes 0.15 * 4 / 3 = 0.2, while the file keeps 0.15.
                    settings.paddingTop = CartoonConfig.enlargeTopPadding ? paddingTop * 4f / 3 : paddingTop;
                } else {
                    settings.paddingTop = paddingTop;
                }
                settings.paddingBottom = prefs.getFloat("PaddingBOne", defaultPaddingBottom);
                // One-page margins use fixed fallbacks rather than the screen-size defaults, so
                // only the paddings here vary with the device.
                settings.marginLeft = prefs.getFloat("MarginLOne", 0.1f);
                settings.marginRight = prefs.getFloat("MarginROne", 0.1f);
                settings.marginTop = prefs.getFloat("MarginTOne", 0.0f);
                settings.marginBottom = prefs.getFloat("MarginBOne", 0.0f);
                break;
            case MODE_TWO_PAGE:
                // Two-page mode ignores the screen-size defaults and falls back to fixed 0.1
                // paddings, 0.1 side margins and 0.0 top and bottom margins.
                settings.realBookScroll = prefs.getBoolean("RealBookTwo", true);
                settings.paddingLeft = prefs.getFloat("PaddingLTwo", 0.1f);
                settings.paddingRight = prefs.getFloat("PaddingRTwo", 0.1f);
                settings.paddingTop = prefs.getFloat("PaddingTTwo", 0.1f);
                settings.paddingBottom = prefs.getFloat("PaddingBTwo", 0.1f);
                settings.marginLeft = prefs.getFloat("MarginLTwo", 0.1f);
                settings.marginRight = prefs.getFloat("MarginRTwo", 0.1f);
                settings.marginTop = prefs.getFloat("MarginTTwo", 0.0f);
                settings.marginBottom = prefs.getFloat("MarginBTwo", 0.0f);
                break;
            case MODE_THREE_SCROLL:
                // Unlike the two page modes, real-book scrolling is off by default in scroll mode.
                settings.realBookScroll = prefs.getBoolean("RealBookScroll", false);
                settings.paddingLeft = prefs.getFloat("PaddingLScroll", 0.1f);
                settings.paddingRight = prefs.getFloat("PaddingRScroll", 0.1f);
                settings.paddingTop = prefs.getFloat("PaddingTScroll", 0.1f);
                settings.paddingBottom = prefs.getFloat("PaddingBScroll", 0.1f);
                settings.marginLeft = prefs.getFloat("MarginLScroll", 0.1f);
                settings.marginRight = prefs.getFloat("MarginRScroll", 0.1f);
                settings.marginTop = prefs.getFloat("MarginTScroll", 0.0f);
                settings.marginBottom = prefs.getFloat("MarginBScroll", 0.0f);
                break;
        }
        return settings;
    }

    /**
     * Private, so prefs is set only from load; an instance made with the public constructor alone
     * still has null prefs when its setters call Util.setSetting.
     */
    private void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Sets both sides at once and writes the value to the left and right keys of every mode. A
     * change made while in one mode therefore also appears in the other modes the next time they
     * are loaded.
     */
    public void setPaddingLeft(float paddingLeft) {
        this.paddingRight = this.paddingLeft = paddingLeft;
        Util.setSetting(prefs, "PaddingLOne", paddingLeft);
        Util.setSetting(prefs, "PaddingROne", paddingLeft);
        Util.setSetting(prefs, "PaddingLTwo", paddingLeft);
        Util.setSetting(prefs, "PaddingRTwo", paddingLeft);
        Util.setSetting(prefs, "PaddingLScroll", paddingLeft);
        Util.setSetting(prefs, "PaddingRScroll", paddingLeft);
    }

    /**
     * Writes to the bottom key of all three modes, but only this instance's own field changes in
     * memory.
     */
    public void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
        Util.setSetting(prefs, "PaddingBOne", paddingBottom);
        Util.setSetting(prefs, "PaddingBTwo", paddingBottom);
        Util.setSetting(prefs, "PaddingBScroll", paddingBottom);
    }

    /**
     * Stores the value unscaled for every mode; for the special layout, load applies the 4/3
     * stretch again on each read.
     */
    public void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
        Util.setSetting(prefs, "PaddingTOne", paddingTop);
        Util.setSetting(prefs, "PaddingTTwo", paddingTop);
        Util.setSetting(prefs, "PaddingTScroll", paddingTop);
    }
}
