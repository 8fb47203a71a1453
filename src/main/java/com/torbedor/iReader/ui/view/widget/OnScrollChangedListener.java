package com.torbedor.iReader.ui.view.widget;

/**
 * Told of each scroll of an ILibraryTabLinkageItem; (-1, -1) asks for the header to open.
 */
public interface OnScrollChangedListener {

    void onScrollChanged(ILibraryTabLinkageItem source, int dx, int dy);
}
