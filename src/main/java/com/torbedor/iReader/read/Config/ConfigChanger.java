package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.Util;

import app.reader.DayThemeSettings;
import app.reader.PageLayoutSettings;
import app.reader.ReadStyle;
import app.reader.ReaderSettingsListener;

/**
 * Changes the settings as the reader's menus and the settings pages ask: each change is kept in
 * ConfigMgr's configs, and, when a layout core is given, set on the core so the open book shows it.
 */
public class ConfigChanger implements ReaderSettingsListener {

    /**
     * Told after the theme (colors or background) changed.
     */
    public interface OnThemeChangeListener {
        void onThemeChange();
    }

    /**
     * Width of the page edge drawn for the real-book look, in dp.
     */
    public static final int BOOK_SIDE_DP = 6;

    /**
     * Steps of sizeIn and sizeOut, in pixels; the size stays within the bounds, in inches.
     */
    public static final int SIZE_STEP = 2;
    public static final float SIZE_MIN_INCH = 0.08f;
    public static final float SIZE_MAX_INCH = 0.42f;

    public core mCore;
    public OnThemeChangeListener mOnThemeChangeListener;

    public ConfigChanger() {
    }

    public ConfigChanger(core layoutCore) {
        mCore = layoutCore;
    }

    public void setOnThemeChangeListener(OnThemeChangeListener listener) {
        mOnThemeChangeListener = listener;
    }

    private Config_Read read() {
        return ConfigMgr.getInstance().getReadConfig();
    }

    private Config_General general() {
        return ConfigMgr.getInstance().getGeneralConfig();
    }

    public RenderConfig getRenderConfig() {
        return read().buildRenderConfig();
    }

    public int getBookSideWidth() {
        return read().mEnableRealBook ? Util.dipToPixel2(BOOK_SIDE_DP) : 0;
    }

    /**
     * Sets the theme's colors and background on the core.
     */
    private void applyTheme() {
        if (mCore != null) {
            RenderConfig config = getRenderConfig();
            mCore.setConfigBg(config.getBgColor(), config.getBgImgPath(), config.isUseBgImgPath());
            mCore.setConfigFontColor(config.getFontColor());
            mCore.onRefreshPage(false);
        }
        if (mOnThemeChangeListener != null) {
            mOnThemeChangeListener.onThemeChange();
        }
    }

    /**
     * Sets font, spacing and page geometry on the core and lays the pages out again.
     */
    private void applyLayout() {
        if (mCore == null) {
            return;
        }
        Config_Read config = read();
        RenderConfig render = getRenderConfig();
        mCore.setConfigFontSize(render.getFontSize());
        mCore.setConfigFontFamily(config.mFontFamily);
        mCore.setConfigFontEnFamily(Config_Read.FONT_EN_DEFAULT.equals(config.mFontEnFamily)
                ? config.mFontFamily : config.mFontEnFamily);
        mCore.setConfigLineSpaceInnerPer(config.mRead_Style.mLineSpace * 0.5f);
        mCore.setConfigLineSpacePer(config.mRead_Style.mLineSpace);
        mCore.setConfigSectSpaceInnerPer(config.mRead_Style.mSectSpace);
        mCore.setConfigSectSpacePer(config.mRead_Style.mSectSpace);
        mCore.setConfigMargin(render.getMarginLeft(), render.getMarginTop(), render.getMarginRight(),
                render.getMarginBottom());
        mCore.setConfigPadding(render.getPaddingLeft(), render.getPaddingTop(), render.getPaddingRight(),
                render.getPaddingBottom());
        mCore.setConfigInfobarH(render.getInfoBarTopHeight(), render.getInfoBarHeight());
        mCore.setConfigEnableFlag(config.getEnableFlag());
        mCore.applyConfigChange();
    }

    private void applyFlags() {
        if (mCore != null) {
            mCore.setConfigEnableFlag(read().getEnableFlag());
            mCore.onRefreshInfobar();
        }
    }

    /**
     * Own changes of colors, spacing or padding go to the user's theme, style or layout, which
     * starts as a copy of the one in use.
     */
    private DayThemeSettings userTheme() {
        Config_Read config = read();
        DayThemeSettings user = DayThemeSettings.load(ConfigMgr.USER_THEME);
        if (!ConfigMgr.USER_THEME.equals(config.mUseTheme)) {
            DayThemeSettings current = DayThemeSettings.load(config.mUseTheme);
            user.setDayFontColor(current.dayFontColor);
            user.setDayBgColor(current.dayBgColor);
            user.setDayUseBgImg(current.dayUseBgImg);
            user.setDayBgImgPath(current.dayBgImgPath);
            config.changeThemeTo(ConfigMgr.USER_THEME);
        }
        return user;
    }

    private ReadStyle userStyle() {
        Config_Read config = read();
        ReadStyle user = ReadStyle.loadStyle(ConfigMgr.USER_THEME);
        if (!ConfigMgr.USER_THEME.equals(config.mUseStyle)) {
            ReadStyle current = ReadStyle.loadStyle(config.mUseStyle);
            user.setLineSpace(current.lineSpace);
            user.setSectSpace(current.sectSpace);
            user.setIndentChar(current.indentChar);
            config.changeStyleTo(ConfigMgr.USER_THEME);
        }
        return user;
    }

    private PageLayoutSettings userLayout() {
        Config_Read config = read();
        PageLayoutSettings user = PageLayoutSettings.load(ConfigMgr.USER_THEME, PageLayoutSettings.MODE_ONE_PAGE);
        if (!ConfigMgr.USER_THEME.equals(config.mUseLayout)) {
            PageLayoutSettings current = PageLayoutSettings.load(config.mUseLayout, PageLayoutSettings.MODE_ONE_PAGE);
            user.setPaddingLeft(current.paddingLeft);
            user.setPaddingTop(current.paddingTop);
            user.setPaddingBottom(current.paddingBottom);
            config.changeLayoutTo(ConfigMgr.USER_THEME);
        }
        return user;
    }

    // ---------------------------------------------------------------- theme, style, layout

    @Override
    public void themeTo(String theme) {
        read().changeThemeTo(theme);
        if (!read().isNightMode()) {
            general().changeReadStyleRec(theme);
        }
        general().changeNight(read().isNightMode());
        applyTheme();
    }

    @Override
    public void styleTo(String style) {
        read().changeStyleTo(style);
        applyLayout();
    }

    @Override
    public void layoutTo(String layout, int largeMode, boolean hideSystemBar, boolean force) {
        read().changeLayoutTo(layout);
        applyLayout();
    }

    /**
     * Night on switches to the night theme, off back to the day theme last used.
     */
    public void enableNightMode(boolean night, boolean isFineBook) {
        Config_Read config = read();
        if (night) {
            if (!config.isNightMode()) {
                general().changeReadStyleRec(config.mUseTheme);
            }
            config.changeThemeTo(config.mReadNightStyleFile);
        } else {
            config.changeThemeTo(general().mReadCurrStyle);
        }
        general().changeNight(night);
        applyTheme();
    }

    @Override
    public void fontColorTo(int color) {
        userTheme().setDayFontColor(color);
        ConfigMgr.getInstance().getConfig_UserStore().setFontColor(color);
        read().loadTheme();
        applyTheme();
    }

    @Override
    public void bgColorTo(int color) {
        DayThemeSettings theme = userTheme();
        theme.setDayBgColor(color);
        theme.setDayUseBgImg(false);
        ConfigMgr.getInstance().getConfig_UserStore().setDayBgColor(color);
        read().loadTheme();
        applyTheme();
    }

    @Override
    public void bgImgTo(String path) {
        DayThemeSettings theme = userTheme();
        theme.setDayBgImgPath(path);
        theme.setDayUseBgImg(path != null);
        ConfigMgr.getInstance().getConfig_UserStore().setDayBgImgPath(path);
        read().loadTheme();
        applyTheme();
    }

    @Override
    public void useBgImg(boolean use) {
        userTheme().setDayUseBgImg(use);
        ConfigMgr.getInstance().getConfig_UserStore().setDayUseBgImg(use);
        read().loadTheme();
        applyTheme();
    }

    @Override
    public void lineSpaceTo(float scale) {
        userStyle().setLineSpace(scale);
        ConfigMgr.getInstance().getConfig_UserStore().setLineSpace(scale);
        read().loadStyle();
        applyLayout();
    }

    @Override
    public void sectSpaceTo(float scale) {
        userStyle().setSectSpace(scale);
        ConfigMgr.getInstance().getConfig_UserStore().setSectSpace(scale);
        read().loadStyle();
        applyLayout();
    }

    @Override
    public void indentCharTo(float scale) {
        userStyle().setIndentChar(scale);
        read().loadStyle();
        applyLayout();
    }

    /**
     * Paddings come as hundredths of an inch.
     */
    @Override
    public void paddingLRTo(int progress, boolean isInit) {
        userLayout().setPaddingLeft(progress / 100f);
        ConfigMgr.getInstance().getConfig_UserStore().setPaddingLeft(progress / 100f);
        if (isInit) {
            applyLayout();
        }
    }

    @Override
    public void paddingTopTo(int progress, boolean isInit) {
        userLayout().setPaddingTop(progress / 100f);
        ConfigMgr.getInstance().getConfig_UserStore().setPaddingTop(progress / 100f);
        if (isInit) {
            applyLayout();
        }
    }

    @Override
    public void paddingBottomTo(int progress, boolean isInit) {
        userLayout().setPaddingBottom(progress / 100f);
        if (isInit) {
            applyLayout();
        }
    }

    // ---------------------------------------------------------------- font

    /**
     * index 0 sets the Chinese font, 1 the font of other letters.
     */
    @Override
    public void fontFamilyTo(String family, int index) {
        if (index == 0) {
            read().changeFontFamilyTo(family);
        } else {
            read().changeFontEnFamilyTo(family);
        }
        applyLayout();
    }

    @Override
    public void sizeTo(int size) {
        read().changeFontSizeTo(size);
        applyLayout();
    }

    @Override
    public void sizeIn() {
        int max = Util.inToPixel(APP.getAppContext(), SIZE_MAX_INCH);
        sizeTo(Math.min(max, read().mFontSize + SIZE_STEP));
    }

    @Override
    public void sizeOut() {
        int min = Util.inToPixel(APP.getAppContext(), SIZE_MIN_INCH);
        sizeTo(Math.max(min, read().mFontSize - SIZE_STEP));
    }

    /**
     * Level 0 is the smallest size, each level one step more.
     */
    @Override
    public void sizeToLevel(int level) {
        sizeTo(Util.inToPixel(APP.getAppContext(), SIZE_MIN_INCH) + level * SIZE_STEP);
    }

    public void changeLauguage(boolean traditional) {
        read().changeLanguage(traditional);
        if (mCore != null) {
            mCore.setConfigLanguage(traditional ? 1 : 0);
            mCore.applyConfigChange();
        }
    }

    public void changeHVLayout(boolean vertical) {
        read().changeVLayout(vertical);
        if (mCore != null) {
            mCore.setConfigIsVerticalLayout(vertical);
            mCore.applyConfigChange();
        }
    }

    // ---------------------------------------------------------------- brightness

    @Override
    public void brightnessTo(float brightness) {
        read().changeBrightness(brightness);
    }

    @Override
    public void neightBrightnessTo(float brightness) {
        read().changeBrightnessForNight(brightness);
    }

    @Override
    public void enableAutoBrightness(boolean enable) {
        read().enableAutoBrightness(enable);
    }

    @Override
    public void enableNeightAutoBrightness(boolean enable) {
        read().enableAutoBrightnessForNight(enable);
    }

    // ---------------------------------------------------------------- page and bars

    @Override
    public void enableRealBook(boolean enable) {
        read().enableRealBook(enable);
        applyFlags();
    }

    public void enableGlobalRealBook(boolean enable) {
        enableRealBook(enable);
    }

    public void enableTwoPage(boolean enable) {
        read().enableTwoPage(enable);
        applyLayout();
    }

    public void screenDirectionTo(int direction) {
        read().changeScreenDirection(direction);
    }

    /**
     * Scroll reading is effect mode 3; back to reading by pages takes the page turn effect 1.
     */
    public void readModeTo(Config_Read.ReadMode mode) {
        turnBookEffectTo(mode == Config_Read.ReadMode.Scroll ? 3 : 1);
    }

    public void turnBookEffectTo(int mode) {
        read().changeBookEffectMode(mode);
        if (mCore != null) {
            mCore.setConfigEffectMode(mode);
            mCore.reloadTurnEffect();
        }
    }

    public void autoScrollEffectTo(int mode) {
        read().changeAutoScrollMode(mode);
        if (mCore != null) {
            mCore.setConfigScrollMode(mode);
            mCore.reloadScrollEffect();
        }
    }

    public void autoScrollSpeedTo(int speed) {
        read().changeAutoScrollSpeed(speed);
        if (mCore != null) {
            mCore.setConfigScrollSpeed(speed);
        }
    }

    @Override
    public void enableShowInfoBar(boolean enable) {
        enableShowTopInfoBar(enable);
        enableShowBottomInfoBar(enable);
    }

    public void enableShowTopInfoBar(boolean enable) {
        read().enableShowTopInfobar(enable);
        applyLayout();
    }

    public void enableShowBottomInfoBar(boolean enable) {
        read().enableShowBottomInfobar(enable);
        applyLayout();
    }

    @Override
    public void enableShowSysBar(boolean enable) {
        read().enableShowSysBar(enable);
    }

    public void enableShowImmersive(boolean enable) {
        read().enableShowImmersive(enable);
    }

    public void enableShowBatteryNumber(boolean enable) {
        read().enableShowBatteryNumber(enable);
        applyFlags();
    }

    public void enableVolumeKey(boolean enable) {
        read().enableVolumeKey(enable);
    }

    public void enableFullScreenNextPage(boolean enable) {
        read().enableFullScreenNextPage(enable);
        applyFlags();
    }

    public void restMindTimeTo(int minutes) {
        read().changeRestMindTime(minutes);
    }

    public void customLightUpTimeTo(int minutes) {
        read().changeCustomLightUpTime(minutes);
    }

    public void restReadProgStyleTo(int style) {
        read().changeCustomReadProgStyle(style);
        applyFlags();
    }

    public void restReadProgressModeTo(int mode) {
        read().changeCustomReadProgressMode(mode);
        applyFlags();
    }

    public void ttsModeTo(int mode) {
        read().changeTTSModeTo(mode);
    }

    public void ttsSpeedTo(int speed) {
        read().changeTTSSpeedTo(speed);
    }

    public void ttsVoiceLocalTo(String voice) {
        read().changeTTSVoiceLocalTo(voice);
    }

    public void ttsVoiceOnlineTo(String voice) {
        read().changeTTSVoiceOnlineTo(voice);
    }

    public void enableChmZoom(boolean enable) {
        read().enableChmZoom(enable);
    }

    public void enableCloud(boolean enable) {
        read().enableAutoCloud(enable);
    }

    // ---------------------------------------------------------------- app settings

    public void disableAnimation(boolean disable) {
        general().changeDisableAnimation(disable);
    }

    public void enablePushSwitch(boolean enable) {
        general().changePushSwitch(enable);
    }

    public void enableCommunityTipSwitch(boolean enable) {
        general().changeCommunityTipSwitch(enable);
    }
}
