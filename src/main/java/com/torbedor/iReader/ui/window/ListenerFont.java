package com.torbedor.iReader.ui.window;

/**
 * Events of the font panel.
 */
public interface ListenerFont {

    void onChangeFontSize(int size);

    void onChangeFont(String name);

    /**
     * @return whether the change was applied
     */
    boolean changeLanguage(boolean traditionalChinese);

    boolean changeHVLayout(boolean vertical);

    void tryLoadFont();

    void gotoSettings();
}
