/*
 * Picks a concrete AdReporter for an ad position. The slot is fetched from AdManager. A reporter
 * is built only when the slot's template type code is 0 and the position id is "6", which gives a
 * BannerAdReporter. Every other case returns null.
 */
package adview;

import android.app.Activity;
import android.view.ViewGroup;

import app.ad.AdManager;
import zalverel.ad3.AdResource;
import zalverel.banner.BannerAdReporter;

/**
 * 产生广告事件记录者
 */

public class AdReporterFactory {
    public static AdReporter createReporter(Activity context, String adPositionId, ViewGroup adViewGroup) {
        AdResource adSlot = AdManager.getInstance().getAdResource(adPositionId);
        // No slot for this position means no reporter.
        if (adSlot == null) return null;

        AdReporter adReporter = null;
        int adType = adSlot.getAdInfo().getTemplate().getTypeCode();
        switch (adType) {
            case 0:
                adReporter = createReporterByType(context, adPositionId, adViewGroup, adSlot);
                break;
        }
        return adReporter;
    }

    /**
     * 根据id来分发，不应根据adtype来分发
     */
    public static AdReporter createReporterByType(Activity context, String adPositionId, ViewGroup adViewGroup, AdResource adSlot) {
        AdReporter adReporter = null;
        switch (adPositionId) {
            case "6":
                adReporter = new BannerAdReporter(context, adPositionId, adViewGroup, adSlot);
                break;
        }

        return adReporter;
    }
}
