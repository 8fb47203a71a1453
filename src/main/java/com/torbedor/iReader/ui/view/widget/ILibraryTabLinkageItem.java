package com.torbedor.iReader.ui.view.widget;

/**
 * A scrolling view of a book store channel page that the store's header follows: the header
 * moves by its scroll distance.
 */
public interface ILibraryTabLinkageItem {

    /**
     * How far the content has scrolled, in pixels.
     */
    int getCustomScrollY();

    void setOnScrollChangedListener(OnScrollChangedListener listener);
}
