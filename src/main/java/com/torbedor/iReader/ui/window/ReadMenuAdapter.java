package com.torbedor.iReader.ui.window;

import zalverel.c7JatnSX4O.ColorUtils2;

/**
 * Fits the system bars to the reader's menu while it is open.
 */
public class ReadMenuAdapter {

    private ReadMenuAdapter() {
    }

    /**
     * The colour of the menu's panels for the reading theme in use, so the navigation bar
     * under the bottom panel looks part of it.
     */
    public static int getNavigationBarColor() {
        return ColorUtils2.getBackgroundColor();
    }
}
