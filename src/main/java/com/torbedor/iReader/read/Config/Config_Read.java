package com.torbedor.iReader.read.Config;

import android.content.Context;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.Util;

import app.reader.DayThemeSettings;
import app.reader.PageLayoutSettings;
import app.reader.ReadStyle;
import app.reader.ThemeConstants;

/**
 * The reader's settings: the theme, style and layout in use (each a SharedPreferences file of its
 * own, by name), the font, page turning, brightness, bars, eye protection, cartoon and TTS
 * settings. Each change method sets the field and writes it.
 */
public class Config_Read extends Config_Base {

    public static final String PREF_NAME = "com.torbedor.iReader.SharedPreferences.read";

    public static final String THEME_DEFAULT = ThemeConstants.BG_1;
    public static final String THEME_NIGHT = ThemeConstants.BG_NIGHT_7;
    public static final String STYLE_DEFAULT = "theme_style_def";
    public static final String FONT_DEFAULT = "系统默认";
    public static final String FONT_EN_DEFAULT = "跟随中文";

    /**
     * Default text size, in inches on the screen.
     */
    public static final float FONT_SIZE_INCH = 0.16f;

    /**
     * Bits of getEnableFlag.
     */
    public static final int FLAG_REAL_BOOK = 1;
    public static final int FLAG_TOP_INFOBAR = 1 << 1;
    public static final int FLAG_BOTTOM_INFOBAR = 1 << 2;
    public static final int FLAG_BATTERY_NUMBER = 1 << 3;
    public static final int FLAG_TWO_PAGE = 1 << 4;
    public static final int FLAG_POSITION_BY_PAGE = 1 << 5;
    public static final int FLAG_FULL_SCREEN_NEXT_PAGE = 1 << 6;
    public static final int FLAG_VERTICAL_LAYOUT = 1 << 7;

    /**
     * Window insets of the reading window, set where the window reports them.
     */
    public static int mSystemWindowInsetLeft;
    public static int mSystemWindowInsetRight;
    public static int mSystemWindowInsetBottom;

    public enum ReadMode {
        Read, Scroll
    }

    /**
     * The day colors of the theme in use.
     */
    public static class ThemeConfig {
        public String name;
        public int dayFontColor;
        public int backgroundColor;
        public boolean useBgImg;
        public String bgImgPath;
    }

    /**
     * The spacing of the style in use, in shares of the text size.
     */
    public static class StyleConfig {
        public String name;
        public float mLineSpace;
        public float mSectSpace;
        public float mIndentChar;
    }

    public String mUseTheme;
    public String mUseStyle;
    public String mUseLayout;
    public String mReadNightStyleFile;
    public ThemeConfig mRead_Theme = new ThemeConfig();
    public StyleConfig mRead_Style = new StyleConfig();

    public int mFontSize;
    public String mFontFamily;
    public String mFontEnFamily;
    /**
     * Traditional Chinese.
     */
    public boolean mLanguage;
    public boolean mIsVLayout;

    public int mBookEffectMode;
    public int mScreenDirection;
    public boolean mEnableTwoPage;
    public boolean mEnableRealBook;
    public boolean mEnableVolumeKey;
    public boolean mEnableFullScreenNextPage;
    public boolean mEnableGesturekey;
    public boolean mEnableAutoScroll;
    public int mAutoScrollMode;
    public int mAutoScrollSpeed;
    public int mMiddleRidgeWidth;

    public float mBrightness;
    public float mBrightnessForNight;
    public boolean mEnableAutoBrightness;
    public boolean mEnableAutoBrightnessForNight;

    public boolean mEnableShowTopInfobar;
    public boolean mEnableShowBottomInfobar;
    public boolean mEnableShowSysBar;
    public boolean mEnableShowImmersive;
    public boolean mEnableShowBatteryNumber;
    public boolean mEnableShowPositionByPage;

    public int mRestMindTime;
    public int mCustomLightUpTime;
    public int mCustomReadProgStyle;
    public int mCustomReadProgressMode;

    public boolean mProtectEyes;
    public boolean mProtectEyesPop;
    public int mProtectEyesColor;
    public int mProtectEyesIntensity;
    public int mProtectEyesDim;

    public boolean mEnableAutoCloud;
    public boolean mEnableChmZoom;
    public boolean mEnableEpubChangeFont;
    public boolean mEnableSendIdeaOnlyForself;
    public boolean mEnableBitmapEdger;
    public int mEbk3CacheChapLen;
    public int mBookShelfSortMode;

    public int mCartoonReadMode;
    public int mComicReadMode;
    public boolean mCartoonDoubleClickZoomable;
    public boolean mCartoonNetAlertEnable;
    public boolean mCartoonSensorEnable;
    public boolean mCartoonDanmuOpened;

    public int mTTSMode;
    public int mTTSSpeed;
    public String mTTSVoiceL;
    public String mTTSVoiceO;
    public String mTTSNameL;
    public String mTTSNameO;

    public Config_Read() {
        this(PREF_NAME);
    }

    /**
     * The settings of another file (the free-mode reader keeps its own).
     */
    public Config_Read(String prefName) {
        super(prefName);
        load();
    }

    /**
     * The layout that suits the screen: the pad layouts from seven inches on.
     */
    public static String defaultLayout() {
        switch (DeviceInfor.getScreenInch()) {
            case SEVEN:
                return ThemeConstants.LAYOUT_PAD70;
            case TEN:
                return ThemeConstants.LAYOUT_PAD100;
            default:
                return ThemeConstants.LAYOUT_PHONE35_WANGWEN;
        }
    }

    @Override
    public void load() {
        Context context = APP.getAppContext();
        mUseTheme = mPrefs.getString("useTheme", THEME_DEFAULT);
        mUseStyle = mPrefs.getString("useStyle", STYLE_DEFAULT);
        mUseLayout = mPrefs.getString("useLayout", defaultLayout());
        mReadNightStyleFile = mPrefs.getString("readNightStyleFile", THEME_NIGHT);
        mFontSize = mPrefs.getInt("fontSize", Util.inToPixel(context, FONT_SIZE_INCH));
        mFontFamily = mPrefs.getString("fontFamily", FONT_DEFAULT);
        mFontEnFamily = mPrefs.getString("fontEnFamily", FONT_EN_DEFAULT);
        mLanguage = mPrefs.getBoolean("language", false);
        mIsVLayout = mPrefs.getBoolean("isVLayout", false);
        mBookEffectMode = mPrefs.getInt("bookEffectMode", 1);
        mScreenDirection = mPrefs.getInt("screenDirection", 0);
        mEnableTwoPage = mPrefs.getBoolean("enableTwoPage", false);
        mEnableRealBook = mPrefs.getBoolean("enableRealBook", true);
        mEnableVolumeKey = mPrefs.getBoolean("enableVolumeKey", true);
        mEnableFullScreenNextPage = mPrefs.getBoolean("enableFullScreenNextPage", false);
        mEnableGesturekey = mPrefs.getBoolean("enableGestureKey", true);
        mEnableAutoScroll = mPrefs.getBoolean("enableAutoScroll", false);
        mAutoScrollMode = mPrefs.getInt("autoScrollMode", 0);
        mAutoScrollSpeed = mPrefs.getInt("autoScrollSpeed", 50);
        mMiddleRidgeWidth = mPrefs.getInt("middleRidgeWidth", 20);
        mBrightness = mPrefs.getFloat("brightness", 0.5f);
        mBrightnessForNight = mPrefs.getFloat("brightnessForNight", 0.2f);
        mEnableAutoBrightness = mPrefs.getBoolean("enableAutoBrightness", true);
        mEnableAutoBrightnessForNight = mPrefs.getBoolean("enableAutoBrightnessForNight", false);
        mEnableShowTopInfobar = mPrefs.getBoolean("enableShowTopInfobar", true);
        mEnableShowBottomInfobar = mPrefs.getBoolean("enableShowBottomInfobar", true);
        mEnableShowSysBar = mPrefs.getBoolean("enableShowSysBar", false);
        mEnableShowImmersive = mPrefs.getBoolean("enableShowImmersive", false);
        mEnableShowBatteryNumber = mPrefs.getBoolean("enableShowBatteryNumber", false);
        mEnableShowPositionByPage = mPrefs.getBoolean("enableShowPositionByPage", false);
        mRestMindTime = mPrefs.getInt("restMindTime", 0);
        mCustomLightUpTime = mPrefs.getInt("customLightUpTime", 5);
        mCustomReadProgStyle = mPrefs.getInt("customReadProgStyle", 0);
        mCustomReadProgressMode = mPrefs.getInt("customReadProgressMode", 0);
        mProtectEyes = mPrefs.getBoolean("protectEyes", false);
        mProtectEyesPop = mPrefs.getBoolean("protectEyesPop", false);
        mProtectEyesColor = mPrefs.getInt("protectEyesColor", 0xFFD4A74A);
        mProtectEyesIntensity = mPrefs.getInt("protectEyesIntensity", 30);
        mProtectEyesDim = mPrefs.getInt("protectEyesDim", 0);
        mEnableAutoCloud = mPrefs.getBoolean("enableAutoCloud", true);
        mEnableChmZoom = mPrefs.getBoolean("enableChmZoom", false);
        mEnableEpubChangeFont = mPrefs.getBoolean("enableEpubChangeFont", false);
        mEnableSendIdeaOnlyForself = mPrefs.getBoolean("enableSendIdeaOnlyForself", false);
        mEnableBitmapEdger = mPrefs.getBoolean("enableBitmapEdger", false);
        mEbk3CacheChapLen = mPrefs.getInt("ebk3CacheChapLen", 5);
        mBookShelfSortMode = mPrefs.getInt("bookShelfSortMode", 0);
        mCartoonReadMode = mPrefs.getInt("cartoonReadMode", 0);
        mComicReadMode = mPrefs.getInt("comicReadMode", 0);
        mCartoonDoubleClickZoomable = mPrefs.getBoolean("cartoonDoubleClickZoomable", true);
        mCartoonNetAlertEnable = mPrefs.getBoolean("cartoonNetAlertEnable", true);
        mCartoonSensorEnable = mPrefs.getBoolean("cartoonSensorEnable", false);
        mCartoonDanmuOpened = mPrefs.getBoolean("cartoonDanmuOpened", true);
        mTTSMode = mPrefs.getInt("ttsMode", 0);
        mTTSSpeed = mPrefs.getInt("ttsSpeed", 50);
        mTTSVoiceL = mPrefs.getString("ttsVoiceL", "");
        mTTSVoiceO = mPrefs.getString("ttsVoiceO", "");
        mTTSNameL = mPrefs.getString("ttsNameL", "");
        mTTSNameO = mPrefs.getString("ttsNameO", "");
        loadTheme();
        loadStyle();
    }

    /**
     * Reads the day colors of the theme in use into mRead_Theme.
     */
    public void loadTheme() {
        DayThemeSettings theme = DayThemeSettings.load(mUseTheme);
        mRead_Theme.name = theme.dayThemeName;
        mRead_Theme.dayFontColor = theme.dayFontColor;
        mRead_Theme.backgroundColor = theme.dayBgColor;
        mRead_Theme.useBgImg = theme.dayUseBgImg;
        mRead_Theme.bgImgPath = theme.dayBgImgPath;
    }

    /**
     * Reads the spacing of the style in use into mRead_Style.
     */
    public void loadStyle() {
        ReadStyle style = ReadStyle.loadStyle(mUseStyle);
        mRead_Style.name = style.styleName;
        mRead_Style.mLineSpace = style.lineSpace;
        mRead_Style.mSectSpace = style.sectSpace;
        mRead_Style.mIndentChar = style.indentChar;
    }

    public boolean isNightMode() {
        return mUseTheme != null && mUseTheme.startsWith("theme_bg_yejian");
    }

    public boolean isImmersive() {
        return mEnableShowImmersive && DeviceInfor.isCanImmersive(APP.getAppContext());
    }

    public boolean isCartoonDanmuOpened() {
        return mCartoonDanmuOpened;
    }

    /**
     * The switches the layout core takes, as FLAG_ bits.
     */
    public int getEnableFlag() {
        int flag = 0;
        if (mEnableRealBook) {
            flag |= FLAG_REAL_BOOK;
        }
        if (mEnableShowTopInfobar) {
            flag |= FLAG_TOP_INFOBAR;
        }
        if (mEnableShowBottomInfobar) {
            flag |= FLAG_BOTTOM_INFOBAR;
        }
        if (mEnableShowBatteryNumber) {
            flag |= FLAG_BATTERY_NUMBER;
        }
        if (mEnableTwoPage) {
            flag |= FLAG_TWO_PAGE;
        }
        if (mEnableShowPositionByPage) {
            flag |= FLAG_POSITION_BY_PAGE;
        }
        if (mEnableFullScreenNextPage) {
            flag |= FLAG_FULL_SCREEN_NEXT_PAGE;
        }
        if (mIsVLayout) {
            flag |= FLAG_VERTICAL_LAYOUT;
        }
        return flag;
    }

    /**
     * The page as the layout core draws it: colors of the theme, font, and the margins and paddings
     * of the layout (kept in inches) in pixels.
     */
    public RenderConfig buildRenderConfig() {
        Context context = APP.getAppContext();
        DayThemeSettings theme = DayThemeSettings.load(mUseTheme);
        PageLayoutSettings layout = PageLayoutSettings.load(mUseLayout,
                mBookEffectMode == 3 ? PageLayoutSettings.MODE_THREE_SCROLL
                        : mEnableTwoPage ? PageLayoutSettings.MODE_TWO_PAGE : PageLayoutSettings.MODE_ONE_PAGE);
        RenderConfig config = new RenderConfig();
        config.bgColor = theme.dayBgColor;
        config.bgImgPath = theme.dayBgImgPath;
        config.useBgImgPath = theme.dayUseBgImg;
        config.fontColor = theme.dayFontColor;
        config.fontFamily = mFontFamily;
        config.fontSize = mFontSize;
        config.defFontSize = Util.inToPixel(context, FONT_SIZE_INCH);
        config.infobarFontSize = Util.sp2px(context, 11);
        config.marginLeft = Util.inToPixel(context, layout.marginLeft);
        config.marginTop = Util.inToPixel(context, layout.marginTop);
        config.marginRight = Util.inToPixel(context, layout.marginRight);
        config.marginBottom = Util.inToPixel(context, layout.marginBottom);
        config.paddingLeft = Util.inToPixel(context, layout.paddingLeft);
        config.paddingTop = Util.inToPixel(context, layout.paddingTop);
        config.paddingRight = Util.inToPixel(context, layout.paddingRight);
        config.paddingBottom = Util.inToPixel(context, layout.paddingBottom);
        int infoBarHeight = Util.inToPixel(context, layout.infoBarHeight);
        config.infoBarTopHeight = mEnableShowTopInfobar ? infoBarHeight : 0;
        config.infoBarHeight = mEnableShowBottomInfobar ? infoBarHeight : 0;
        return config;
    }

    // ---------------------------------------------------------------- theme, style, layout

    public void changeThemeTo(String theme) {
        mUseTheme = theme;
        save("useTheme", theme);
        loadTheme();
    }

    public void changeStyleTo(String style) {
        mUseStyle = style;
        save("useStyle", style);
        loadStyle();
    }

    public void changeLayoutTo(String layout) {
        mUseLayout = layout;
        save("useLayout", layout);
    }

    /**
     * The theme that night mode switches to.
     */
    public void changeReadNight(String theme) {
        mReadNightStyleFile = theme;
        save("readNightStyleFile", theme);
    }

    public void changeFontSizeTo(int size) {
        mFontSize = size;
        save("fontSize", size);
    }

    public void changeFontFamilyTo(String family) {
        mFontFamily = family;
        save("fontFamily", family);
    }

    public void changeFontEnFamilyTo(String family) {
        mFontEnFamily = family;
        save("fontEnFamily", family);
    }

    public void changeLanguage(boolean traditional) {
        mLanguage = traditional;
        save("language", traditional);
    }

    public void changeVLayout(boolean vertical) {
        mIsVLayout = vertical;
        save("isVLayout", vertical);
    }

    // ---------------------------------------------------------------- page turning

    public void changeBookEffectMode(int mode) {
        mBookEffectMode = mode;
        save("bookEffectMode", mode);
    }

    public void changeScreenDirection(int direction) {
        mScreenDirection = direction;
        save("screenDirection", direction);
    }

    public void enableTwoPage(boolean enable) {
        mEnableTwoPage = enable;
        save("enableTwoPage", enable);
    }

    public void enableRealBook(boolean enable) {
        mEnableRealBook = enable;
        save("enableRealBook", enable);
    }

    public void enableVolumeKey(boolean enable) {
        mEnableVolumeKey = enable;
        save("enableVolumeKey", enable);
    }

    public void enableFullScreenNextPage(boolean enable) {
        mEnableFullScreenNextPage = enable;
        save("enableFullScreenNextPage", enable);
    }

    public void enableGestureKey(boolean enable) {
        mEnableGesturekey = enable;
        save("enableGestureKey", enable);
    }

    public void enableAutoScroll(boolean enable) {
        mEnableAutoScroll = enable;
        save("enableAutoScroll", enable);
    }

    public void changeAutoScrollMode(int mode) {
        mAutoScrollMode = mode;
        save("autoScrollMode", mode);
    }

    public void changeAutoScrollSpeed(int speed) {
        mAutoScrollSpeed = speed;
        save("autoScrollSpeed", speed);
    }

    // ---------------------------------------------------------------- brightness and bars

    public void changeBrightness(float brightness) {
        mBrightness = brightness;
        save("brightness", brightness);
    }

    public void changeBrightnessForNight(float brightness) {
        mBrightnessForNight = brightness;
        save("brightnessForNight", brightness);
    }

    public void enableAutoBrightness(boolean enable) {
        mEnableAutoBrightness = enable;
        save("enableAutoBrightness", enable);
    }

    public void enableAutoBrightnessForNight(boolean enable) {
        mEnableAutoBrightnessForNight = enable;
        save("enableAutoBrightnessForNight", enable);
    }

    public void enableShowTopInfobar(boolean enable) {
        mEnableShowTopInfobar = enable;
        save("enableShowTopInfobar", enable);
    }

    public void enableShowBottomInfobar(boolean enable) {
        mEnableShowBottomInfobar = enable;
        save("enableShowBottomInfobar", enable);
    }

    public void enableShowSysBar(boolean enable) {
        mEnableShowSysBar = enable;
        save("enableShowSysBar", enable);
    }

    public void enableShowImmersive(boolean enable) {
        mEnableShowImmersive = enable;
        save("enableShowImmersive", enable);
    }

    public void enableShowBatteryNumber(boolean enable) {
        mEnableShowBatteryNumber = enable;
        save("enableShowBatteryNumber", enable);
    }

    public void enableShowPositionByPage(boolean enable) {
        mEnableShowPositionByPage = enable;
        save("enableShowPositionByPage", enable);
    }

    public void changeRestMindTime(int minutes) {
        mRestMindTime = minutes;
        save("restMindTime", minutes);
    }

    public void changeCustomLightUpTime(int minutes) {
        mCustomLightUpTime = minutes;
        save("customLightUpTime", minutes);
    }

    public void changeCustomReadProgStyle(int style) {
        mCustomReadProgStyle = style;
        save("customReadProgStyle", style);
    }

    public void changeCustomReadProgressMode(int mode) {
        mCustomReadProgressMode = mode;
        save("customReadProgressMode", mode);
    }

    // ---------------------------------------------------------------- eye protection

    public void changeProtectEyes(boolean enable) {
        mProtectEyes = enable;
        save("protectEyes", enable);
    }

    /**
     * Whether the eye protection tip has been shown.
     */
    public void changeProtectEyesPop(boolean shown) {
        mProtectEyesPop = shown;
        save("protectEyesPop", shown);
    }

    public void changeProtectEyesColor(int color) {
        mProtectEyesColor = color;
        save("protectEyesColor", color);
    }

    public void changeProtectEyesIntensity(int intensity) {
        mProtectEyesIntensity = intensity;
        save("protectEyesIntensity", intensity);
    }

    public void changeProtectEyesDim(int dim) {
        mProtectEyesDim = dim;
        save("protectEyesDim", dim);
    }

    /**
     * Color, intensity and dimming of the eye protection back to their defaults.
     */
    public void recoveryProtectEyesSetting() {
        mPrefs.edit().remove("protectEyesColor").remove("protectEyesIntensity").remove("protectEyesDim").apply();
        mProtectEyesColor = mPrefs.getInt("protectEyesColor", 0xFFD4A74A);
        mProtectEyesIntensity = mPrefs.getInt("protectEyesIntensity", 30);
        mProtectEyesDim = mPrefs.getInt("protectEyesDim", 0);
    }

    // ---------------------------------------------------------------- other switches

    public void enableAutoCloud(boolean enable) {
        mEnableAutoCloud = enable;
        save("enableAutoCloud", enable);
    }

    public void enableChmZoom(boolean enable) {
        mEnableChmZoom = enable;
        save("enableChmZoom", enable);
    }

    public void changeEpubFont(boolean enable) {
        mEnableEpubChangeFont = enable;
        save("enableEpubChangeFont", enable);
    }

    public void changeSendIdeaOnlyForself(boolean enable) {
        mEnableSendIdeaOnlyForself = enable;
        save("enableSendIdeaOnlyForself", enable);
    }

    public void changeBookShelfSortMode(int mode) {
        mBookShelfSortMode = mode;
        save("bookShelfSortMode", mode);
    }

    // ---------------------------------------------------------------- cartoons

    public void setCartoonReadMode(int mode) {
        mCartoonReadMode = mode;
        save("cartoonReadMode", mode);
    }

    public void setComicReadMode(int mode) {
        mComicReadMode = mode;
        save("comicReadMode", mode);
    }

    public void enableCartoonDoubleClickZoom(boolean enable) {
        mCartoonDoubleClickZoomable = enable;
        save("cartoonDoubleClickZoomable", enable);
    }

    public void enableCartoonNetworkAlert(boolean enable) {
        mCartoonNetAlertEnable = enable;
        save("cartoonNetAlertEnable", enable);
    }

    public void enableCartoonSensorEnable(boolean enable) {
        mCartoonSensorEnable = enable;
        save("cartoonSensorEnable", enable);
    }

    public void changeCartoonDanmu(boolean opened) {
        mCartoonDanmuOpened = opened;
        save("cartoonDanmuOpened", opened);
    }

    // ---------------------------------------------------------------- TTS

    /**
     * 0 reads with a voice on the phone, 1 with an online voice.
     */
    public void changeTTSModeTo(int mode) {
        mTTSMode = mode;
        save("ttsMode", mode);
    }

    public void changeTTSSpeedTo(int speed) {
        mTTSSpeed = speed;
        save("ttsSpeed", speed);
    }

    public void changeTTSVoiceLocalTo(String voice) {
        mTTSVoiceL = voice;
        save("ttsVoiceL", voice);
    }

    public void changeTTSVoiceOnlineTo(String voice) {
        mTTSVoiceO = voice;
        save("ttsVoiceO", voice);
    }

    public void changeTTSVoiceNameLocalTo(String name) {
        mTTSNameL = name;
        save("ttsNameL", name);
    }

    public void changeTTSVoiceNameOnlineTo(String name) {
        mTTSNameO = name;
        save("ttsNameO", name);
    }
}
