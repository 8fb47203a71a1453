package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * Events a dialog's content sends to its owner through ZYDialog.notifyCommonEvent.
 */
public interface OnZYCommonListener {

    void onCommonEvent(ZYDialog dialog, int what, Object data);
}
