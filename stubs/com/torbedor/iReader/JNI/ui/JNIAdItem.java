/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * an ad slot on a page; the plain-text stand-in core places none by itself.
 */
package com.torbedor.iReader.JNI.ui;

import android.graphics.RectF;

public class JNIAdItem {
    public int adId;
    public int adType;
    /** Where the item sits on its page. */
    public RectF adRect = new RectF();

    public enum JNIAdItemType {
        AD_ITEM_PAGE_BETWEEN_PAGE(1),
        AD_ITEM_PAGE_CHAPTER_END(2),
        AD_ITEM_PAGE_PAGE_END(3);

        public final int value;

        JNIAdItemType(int value) {
            this.value = value;
        }
    }
}
