/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * told when an ad item of a page is shown, hidden or dropped, and when its detail page is to be
 * handled.
 */
package com.torbedor.iReader.JNI.ui;

public interface JNIAdItemCallback {
    void onShow(JNIAdItem adItem);

    void onHide(JNIAdItem adItem);

    void onDestory(JNIAdItem adItem);

    void onManageDetailPage();
}
