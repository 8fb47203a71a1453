package com.torbedor.iReader.ui.view.widget.titlebar;

/**
 * A title bar item that takes the bar's tint colour.
 */
public interface ITitlebarMenu {

    void setColorFilter(int color);
}
