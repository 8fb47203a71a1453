/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * the core asks the reader for the key of a DRM chapter.
 */
package com.torbedor.iReader.JNI.ui;

public interface JNITokenLoader {
    byte[] loadToken(int bookId, int chapterIndex);
}
