package com.torbedor.iReader.ui.window;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

/**
 * Clicks on the items of a site (more) menu.
 */
public interface ListenerSite {

    void onSite(MenuItem item);
}
