package com.torbedor.iReader.ui.window;

/**
 * Clicks on the items of a menu bar window.
 *
 * @see WindowMenu_Bar
 */
public interface ListenerMenuBar {

    /**
     * @param windowId the menu window's id
     * @param menuId   the clicked item's id
     * @param x        item-specific value, 0 when unused
     * @param y        the item's offset, 0 when unused
     */
    void onMenuBar(int windowId, int menuId, int x, int y);
}
