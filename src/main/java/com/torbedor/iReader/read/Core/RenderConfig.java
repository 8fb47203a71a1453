package com.torbedor.iReader.read.Core;

/**
 * How the layout core draws a page: the theme's colours and background image, the fonts and
 * their sizes, and the margins, paddings and info bar heights, all in pixels. The reading config
 * builds one from the current settings.
 */
public class RenderConfig {

    public int bgColor;
    public String bgImgPath;
    public boolean useBgImgPath;
    public int fontColor;
    public String fontFamily;
    public int fontSize;
    public int defFontSize;
    public int infobarFontSize;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int infoBarTopHeight;
    public int infoBarHeight;

    public int getBgColor() {
        return bgColor;
    }

    public String getBgImgPath() {
        return bgImgPath;
    }

    public boolean isUseBgImgPath() {
        return useBgImgPath;
    }

    public int getFontColor() {
        return fontColor;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getDefFontSize() {
        return defFontSize;
    }

    public int getInfobarFontSize() {
        return infobarFontSize;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public int getInfoBarTopHeight() {
        return infoBarTopHeight;
    }

    public int getInfoBarHeight() {
        return infoBarHeight;
    }
}
