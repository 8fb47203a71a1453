package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.app.GlobalObserver;

/**
 * The app's own settings: night mode, the skin, the shelf's current class and class order, the app
 * lock, push and the like. Each change method sets the field and writes it.
 */
public class Config_General extends Config_Base {

    public static final String PREF_NAME = "com.torbedor.iReader.SharedPreferences.general";

    public static final String SKIN_DEFAULT = "default";
    public static final String SHELF_CLASS_DEFAULT = "书架";

    public boolean mEnableNight;
    public String mReaderSkin;
    /**
     * The day theme to go back to when night mode ends.
     */
    public String mReadCurrStyle;
    public String mBookShlefCurrClass;
    /**
     * The folders' order on the shelf, as a JSON array text.
     */
    public String mBookShlefClassList;
    public boolean mDisableAnimation;
    public boolean mEnableAppLock;
    public String mAppLockPassword;
    public boolean mEnablePush;
    public boolean mEnableCommunityTip;
    public boolean mAutoDownloadFont;

    public Config_General() {
        super(PREF_NAME);
        load();
    }

    @Override
    public void load() {
        mEnableNight = mPrefs.getBoolean("enableNight", false);
        mReaderSkin = mPrefs.getString("readerSkin", SKIN_DEFAULT);
        mReadCurrStyle = mPrefs.getString("readCurrStyle", Config_Read.THEME_DEFAULT);
        mBookShlefCurrClass = mPrefs.getString("bookShelfCurrClass", SHELF_CLASS_DEFAULT);
        mBookShlefClassList = mPrefs.getString("bookShelfClassList", "");
        mDisableAnimation = mPrefs.getBoolean("disableAnimation", false);
        mEnableAppLock = mPrefs.getBoolean("enableAppLock", false);
        mAppLockPassword = mPrefs.getString("appLockPassword", null);
        mEnablePush = mPrefs.getBoolean("enablePush", true);
        mEnableCommunityTip = mPrefs.getBoolean("enableCommunityTip", true);
        mAutoDownloadFont = mPrefs.getBoolean("autoDownloadFont", true);
    }

    /** Keeps the switch; when it really changes, the screens hear of it (GlobalObserver). */
    public void changeNight(boolean night) {
        boolean changed = mEnableNight != night;
        mEnableNight = night;
        save("enableNight", night);
        if (changed) {
            GlobalObserver.getInstance().notifyNightChange();
        }
    }

    public void changeReaderSkinTo(String skin) {
        mReaderSkin = skin;
        save("readerSkin", skin);
    }

    public void changeReadStyleRec(String theme) {
        mReadCurrStyle = theme;
        save("readCurrStyle", theme);
    }

    public void changeBookShelfCurrClass(String clazz) {
        mBookShlefCurrClass = clazz;
        save("bookShelfCurrClass", clazz);
    }

    public void changeBookShelfClassList(String list) {
        mBookShlefClassList = list;
        save("bookShelfClassList", list);
    }

    public void changeDisableAnimation(boolean disable) {
        mDisableAnimation = disable;
        save("disableAnimation", disable);
    }

    public void changeAppLockSwitch(boolean enable) {
        mEnableAppLock = enable;
        save("enableAppLock", enable);
    }

    public void changeAppLockPassword(String password) {
        mAppLockPassword = password;
        save("appLockPassword", password);
    }

    public void changePushSwitch(boolean enable) {
        mEnablePush = enable;
        save("enablePush", enable);
    }

    public void changeCommunityTipSwitch(boolean enable) {
        mEnableCommunityTip = enable;
        save("enableCommunityTip", enable);
    }

    public void changeAutoDownloadFontSwitch(boolean enable) {
        mAutoDownloadFont = enable;
        save("autoDownloadFont", enable);
    }
}
