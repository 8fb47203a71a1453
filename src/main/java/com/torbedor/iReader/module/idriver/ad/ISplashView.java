package com.torbedor.iReader.module.idriver.ad;

import android.content.Intent;

/**
 * The view of the welcome screen, with or without a splash ad. Implementations are Views.
 */
public interface ISplashView {

    /**
     * Longest wait for the ad, in milliseconds.
     */
    void setAdTimeout(long time);

    void initAdManager();

    /**
     * Starts showing the ad; false when there is none to show.
     */
    boolean loadAd();

    /**
     * Whether the user has left the welcome screen into the ad.
     */
    boolean isEnterAd();

    void cancelAdlistener();

    boolean isClickedAdv();

    void startNightAnim();

    /**
     * The page the clicked ad opens, or null.
     */
    Intent getIntent();
}
