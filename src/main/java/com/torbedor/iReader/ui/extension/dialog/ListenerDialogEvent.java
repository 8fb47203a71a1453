package com.torbedor.iReader.ui.extension.dialog;

/**
 * The older alert listener: which is 1 for a button; arg0 is Boolean.TRUE for the confirm
 * button, arg1 the alert's data and arg2 the footer event (see IDefaultFooterListener).
 */
public interface ListenerDialogEvent {

    void onEvent(int which, Object arg0, Object arg1, int arg2);
}
