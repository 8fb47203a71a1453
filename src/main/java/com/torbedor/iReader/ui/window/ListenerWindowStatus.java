package com.torbedor.iReader.ui.window;

/**
 * Told when a window has been shown and when it has closed, with the window's id.
 */
public interface ListenerWindowStatus {

    void onOpened(int windowId);

    void onClosed(int windowId);
}
