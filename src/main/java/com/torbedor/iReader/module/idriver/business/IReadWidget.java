package com.torbedor.iReader.module.idriver.business;

import android.content.res.Configuration;

/**
 * The business module's widget over the reading page; it follows the book, the position read
 * and the page turns.
 */
public interface IReadWidget {

    void initDataManager(String bookId, int position);

    void setBookName(String bookName);

    void setFileName(String fileName);

    void refresh(int position);

    void onPaging();

    void showReadingPendantView();

    void hideReadingPendantView();

    /**
     * Closes the widget's menu, when the page is touched.
     */
    void closeMenu();

    void onConfigurationChanged(Configuration newConfig);

    void onCustomMultiWindowChanged(boolean isInMultiWindowMode);

    void finish();
}
