/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * told when a jump the reader asked for has been made.
 */
package com.torbedor.iReader.JNI.ui;

public interface JNINavigationCallback {
    void onNavigationSuccess();
}
