/*
 * Holds the fixed page addresses opened from the discovery screen; all but the product page are
 * built by appending an app.php query to a base address from URL.
 */
package zalverel.discover;

import com.torbedor.iReader.app.URL;

public class DiscoverUrls {
    /**
     * 阅读器商品页地址
     */
    public static final String PRODUCT_URL = "https://view.mall.example/zyshop/shop/detail?productId=92974&id=92974";
    /**
     * Unlike the other relative addresses, this one is built on URL_BASE_PHP_WEB_ROOT rather than
     * URL_BASE_PHP.
     */
    public static final String DISCOVER_URL = URL.URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=ClientApi_Discovery.Index";
    /**
     * 圈子
     */
    public static final String CHANNEL_FDA_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=FDA";
    /**
     * 今日免费
     */
    public static final String FREE_TODAY_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=ch_free&title=今日免费";
    /**
     * 任务
     */
    public static final String TASK_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Task.Index";

    public static final String ACTIVITY_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=ch_comActivity&title=活动";
    public static final String CHANNEL_XZZS_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=XZZS";
    /**
     * 签到
     */
    public static final String SIGN_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Sign.Index";
}
