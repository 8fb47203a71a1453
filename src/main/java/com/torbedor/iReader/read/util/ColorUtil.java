package com.torbedor.iReader.read.util;

/**
 * Colours of the reading screen.
 */
public class ColorUtil {

    /** The status bar tint of the current reading theme; 0 while no theme has set one. */
    public static int statusBarTintColor;

    /** The colour with its alpha set to the given share (0 to 1). */
    public static int getAlphaColor(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return (a << 24) | (color & 0x00ffffff);
    }
}
