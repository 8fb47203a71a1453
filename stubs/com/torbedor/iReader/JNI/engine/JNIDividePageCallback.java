/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * follows the division of a book into pages.
 */
package com.torbedor.iReader.JNI.engine;

public interface JNIDividePageCallback {
    void onStart();

    void onChange(int percent);

    void onEnd();
}
