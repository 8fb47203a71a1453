/*
 * Stand-in for the native reading core's layout runtime (its library cannot be had here). The
 * reader makes one per book screen: it sets the callbacks, asks for the view the pages are drawn
 * in, hands it the book file and its position and moves through the pages. The plain-text core
 * it stands on is in core.
 */
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.core;

public class LayoutCore extends core {

    public LayoutCore() {
    }
}
