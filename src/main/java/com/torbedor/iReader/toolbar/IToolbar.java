package com.torbedor.iReader.toolbar;

import android.view.MenuItem;
import android.view.View;

/**
 * A page that owns a ZYToolbar: it fills it in and receives its clicks.
 */
public interface IToolbar {

    /**
     * Called once the toolbar is bound, to set title, menu and icons.
     */
    void assembleToolbar();

    /**
     * 左上角导航被点击
     */
    void onNavigationClick(View view);

    boolean onToolMenuItemClick(MenuItem menuItem);
}
