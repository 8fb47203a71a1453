/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * the core asks for the read-along timing of a chapter.
 */
package com.torbedor.iReader.JNI.ui;

import com.torbedor.iReader.JNI.engine.JNITwsJsonData;

import java.util.List;

public interface JNIChapterTWSDataCallback {
    List<JNITwsJsonData> loadChapterTWSData(int chapterIndex);
}
