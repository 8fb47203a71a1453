package com.torbedor.iReader.account.Login.ui;

/**
 * A tap on the left or right button of a login screen's header.
 */
public interface OnUiHeaderClickListener {

    enum Position {
        left,
        right
    }

    void onHeaderClick(Position position);
}
