package com.torbedor.iReader.theme.listener;

/**
 * Told when the app theme (colour theme, skin or night mode) changes.
 */
public interface OnThemeChangedListener {

    /**
     * @param isReaderPlugin false for a colour theme, true for a skin
     */
    void onThemeChanged(boolean isReaderPlugin);
}
