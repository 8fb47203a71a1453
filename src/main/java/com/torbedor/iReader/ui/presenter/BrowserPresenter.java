package com.torbedor.iReader.ui.presenter;

/**
 * What the reading menu asks of the reader's presenter.
 */
public interface BrowserPresenter {

    /**
     * Opens the comments of the book being read.
     */
    void openBookComment();

    /**
     * Opens the reading settings.
     */
    void showReadSettings();
}
