package com.torbedor.iReader.module.idriver.ad;

import com.torbedor.iReader.JNI.ui.JNIAdItem;

/**
 * A page ad item that the reader made itself from the ad ids a position manager answered, so
 * the page tells that position of its show, hide and destroy.
 */
public class LifecycleAdItem extends JNIAdItem {
}
