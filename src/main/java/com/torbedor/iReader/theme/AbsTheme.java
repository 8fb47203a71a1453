package com.torbedor.iReader.theme;

import android.content.Context;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;

import app.skin.ThemeDrawableParser;

/**
 * Base of the skins. A skin keeps its files under the skin directory with the same names as the
 * app's resource files, so a resource id leads to its file name and kind through the app's own
 * resource table.
 */
public abstract class AbsTheme implements ITheme {

    /**
     * Version of the skin in use, as its manifest gives it.
     */
    public static String mCurrThemeVersion;

    public String mDefualtThemeName;
    public String mThemeName;
    public Context mAppContext;
    public TypedValue mTypedValue = new TypedValue();
    public ThemeDrawableParser mParser;

    /**
     * The file path the app's resource was built from, for example
     * "res/drawable-xxhdpi/bg.9.png".
     */
    public String resFile(int resId) {
        APP.getResources().getValue(resId, mTypedValue, true);
        return mTypedValue.string == null ? "" : mTypedValue.string.toString();
    }

    /**
     * The resource's file name within a skin, for example "bg.9.png".
     */
    public String resPath(int resId) {
        String file = resFile(resId);
        return file.substring(file.lastIndexOf('/') + 1);
    }

    public boolean is9PathDrawble(int resId) {
        return resFile(resId).endsWith(".9.png");
    }

    public boolean isXmlDrawble(int resId) {
        return resFile(resId).endsWith(".xml");
    }
}
