package com.torbedor.iReader.ui.window;

/**
 * Shows and closes windows over an activity, one per id.
 */
public interface IWindowControl {

    void show(int id, AbsWindow window);

    void dissmiss(int id);

    boolean isShowing(int id);
}
