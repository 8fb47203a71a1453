package com.torbedor.iReader.module.idriver.ad;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * The ads of one position (preface, page patch, quit reading...), as IAdBinder.getAdPosManager
 * hands them out. Commands that have no method of their own go through transact.
 */
public interface IAdPosManager extends IBinder {

    /**
     * Starts loading the position's ad; data carries the book and chapter.
     */
    void loadAd(Activity activity, Bundle data);

    /**
     * Asks whether an ad is due for the page in data. The answer holds the ad ids under
     * ADConst.PARAM_AD_ID, or is null when none is.
     */
    Bundle needShowAd(Bundle data);

    /**
     * Shows the loaded ad; the answer's "success" tells whether it was shown.
     */
    Bundle onAdShow(Activity activity, Bundle data);

    void onDestroy();
}
