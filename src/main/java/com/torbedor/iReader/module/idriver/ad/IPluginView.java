package com.torbedor.iReader.module.idriver.ad;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * A view that a plugin puts into a page of the program; it follows the page's pause and resume.
 */
public interface IPluginView extends IBinder {

    void onPause();

    void onResume();
}
