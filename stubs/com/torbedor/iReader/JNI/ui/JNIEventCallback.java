/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * the reader's side of the core's events: the core calls these on the main thread when a book
 * has opened, while it divides the book into pages and when a page it moved to is drawn, and asks
 * the reader for the ad and html items of a page.
 */
package com.torbedor.iReader.JNI.ui;

import android.graphics.RectF;

public interface JNIEventCallback {

    /** The book the core was asked to open is open; the reader goes to its position next. */
    void handleBookOpened(int event);

    void notifyDividePageStart();

    /** Division progress in percent. */
    void notifyPageChanged(int percent);

    /** The division is finished. */
    void refreshFontsAndDivide();

    /** The page the core moved to is drawn; true when it is in another chapter. */
    void onChapterReady(boolean chapterChanged);

    /**
     * The reader is on another page: its chapter, the offset of its first character and the
     * chapter's length, and its index among the chapter's pages.
     */
    void onPageEventChange(int chap, int streamPos, int chapByteSize, int index, int total);

    /** The count of ideas to show in the info bar for the scrolled part of a chapter. */
    String onLoadInformationIdeaCountEvent(int chapterIndex, float scrolledPixFromTop, int cos, float relativeScrolledPix);

    /** The fee page of a chapter that must be paid for, or null. */
    JNIHtmlItem onLoadFeeHtml(int chapterIndex);

    JNIAdItem onLoadPageAdItem(int chapterIndex, int pageIndex, int start, int end, RectF pageRect, RectF contentRect, int adType, boolean isEnd);

    JNIAdItem[] onLoadPagePatchAdItem(int chapterIndex, int pageIndex, int eachPageWidth, int cos, boolean headByte, boolean titleStart);

    JNIHtmlItem onLoadPageAdHtml(int index, int page, RectF bounds, RectF area, int type, boolean force);

    JNIHtmlItem onLoadPagePatchHtml(int index, int page, boolean first, boolean second);

    void onActiveAdImageRect(RectF rect);
}
