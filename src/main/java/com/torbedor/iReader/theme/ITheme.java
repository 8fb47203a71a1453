package com.torbedor.iReader.theme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * A reader skin: where its drawables and colours come from.
 */
public interface ITheme {

    /**
     * Name of the built-in skin, the same as the string theme_default_title.
     */
    String DEFAULT_SKIN_NAME = "默认主题";

    void doSkin(String id);

    boolean isCurrDefaultSkin(String themeName);

    Bitmap getBitmapByNoState(int resId);

    Bitmap getBitmapByNoState160(int resId);

    boolean isNinePath(int resId);

    boolean isXMLDrawable(int id);

    Drawable loadDrawable(int id);

    int loadColor(int id);

    /**
     * The skin's drawable for the resource, or null to keep the app's own.
     */
    Drawable theme(int id);

    boolean loadThemeCheckXML(int id);

    void initVersion(String themeName);

    boolean initThemeVersion(String version);
}
