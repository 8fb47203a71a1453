/*
 * The reader reports each settings change to an implementer through this interface, one method per
 * adjustable setting. Those settings cover colors, background image, font, text size, spacing,
 * theme, layout, brightness, padding and bar visibility.
 */
package app.reader;

public interface ReaderSettingsListener {

    void useBgImg(boolean useBgImg);

    void fontColorTo(int color);

    void bgColorTo(int color);

    void bgImgTo(String pathName);

    void fontFamilyTo(String family, int index);

    void sizeIn();

    void sizeOut();

    void sizeTo(int progress);

    /**
     * Spacing and indent arrive as floats, the same type ReadStyle and ThemeSettings store for
     * them.
     */
    void lineSpaceTo(float scale);

    void sectSpaceTo(float scale);

    void indentCharTo(float scale);

    void themeTo(String theme);

    void layoutTo(String layoutModelEntry, int largeMode, boolean hideSystemBar, boolean force);

    void sizeToLevel(int level);

    void brightnessTo(float progress);

    void neightBrightnessTo(float progress);

    void styleTo(String theme);

    void enableRealBook(boolean enable);

    void enableAutoBrightness(boolean enable);
    void enableNeightAutoBrightness(boolean enable);

    void paddingLRTo(int progress, boolean isInit);

    void paddingTopTo(int progress, boolean isInit);

    void paddingBottomTo(int progress, boolean isInit);

    void enableShowInfoBar(boolean enable);

    void enableShowSysBar(boolean enable);
}
