package com.torbedor.iReader.module.idriver.ad;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * An ad view of the ad module; implementations are Views. Commands go through transact.
 */
public interface IAdView extends IBinder {

    void onDestroy();
}
