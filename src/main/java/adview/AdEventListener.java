package adview;

/**
 * 广告行为事件回调
 */

public interface AdEventListener {
    /**
     * Lifecycle callbacks for one ad. AdReporter holds one in its callback field.
     */
    void onAdShow();

    void onAdClick(int x);

    void onAdError(int code, String errorMsg);

    /**
     * The ad could not be loaded; the splash closes without it.
     */
    void onLoadFailed();

    void onAdComplete();
}
