/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * the core asks the reader for the knowledge keywords of a chapter.
 */
package com.torbedor.iReader.JNI.ui;

import java.util.List;

public interface JNIChapterGraphKeywordCallback {
    List<String> loadChapterGraphKeyword(int chapterIndex);
}
