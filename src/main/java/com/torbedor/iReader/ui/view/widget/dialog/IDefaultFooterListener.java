package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * Told which footer button of an alert closed it: 11 the right (confirm) button, 12 the left
 * one, 13 the middle one, 1 a close without a button (back or a touch outside).
 */
public interface IDefaultFooterListener {

    void onEvent(int which, Object data);
}
