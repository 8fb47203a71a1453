package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * Told when a CenterNotifyDialog appears and when it goes.
 */
public interface ICenterNotifyListener {

    void onShow();

    void onDismiss();
}
