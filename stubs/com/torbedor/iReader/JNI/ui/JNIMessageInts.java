/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * the core passes two numbers with a reader message as a point.
 */
package com.torbedor.iReader.JNI.ui;

import android.graphics.Point;

public class JNIMessageInts extends Point {

    public JNIMessageInts(int x, int y) {
        super(x, y);
    }
}
