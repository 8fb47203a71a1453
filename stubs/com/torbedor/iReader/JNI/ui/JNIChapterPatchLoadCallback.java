/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * the core asks for the pieces and ad items shown after a chapter.
 */
package com.torbedor.iReader.JNI.ui;

import java.util.List;

public interface JNIChapterPatchLoadCallback {
    List<JNIChapterPatchItem> loadChapterFooter(int chapIndex);

    JNIAdItem[] loadChapterFooterAdItem(int chapIndex);
}
