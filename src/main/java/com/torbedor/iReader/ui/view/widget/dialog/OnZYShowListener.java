package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * Called around ZYDialog.show: before the window appears and after.
 */
public interface OnZYShowListener {

    void onBeforeShow(ZYDialog dialog);

    void onAfterShow(ZYDialog dialog);
}
