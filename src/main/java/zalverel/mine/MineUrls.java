/*
 * Fixed endpoint URLs for the user-center pages, each built by appending a path to
 * URL.URL_BASE_PHP, plus one key name for the personal center red point.
 */
package zalverel.mine;

import com.torbedor.iReader.app.URL;

public class MineUrls {
    /**
     * MineDataFetcher uses this URL both as the POST target and, after adding parameters and
     * converting it, as the source of its cache file name.
     */
    public static final String MINE_TAB_URL = URL.URL_BASE_PHP + "/zyapi/bookstore/user/mytab";
    /** 资产 URL */
    public static final String ASSETS_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User.Assets";
    /**礼物中心 URL*/
    public static final String GIFT_CENTER_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_GiftCenter.Index";
    /**VIP URL*/
    public static final String VIP_URL = URL.URL_BASE_PHP+"/zybook3/app/app.php?ca=Vip.Index";
    /**SVIP URL*/
    public static final String SVIP_URL =  URL.URL_BASE_PHP + "/zytc/public/index.php?ca=Svip.Index&source=client";
    /**支付 URL*/
    public static final String RECHARGE_URL =  URL.URL_BASE_PHP + "/zytc/public/index.php?ca=Recharge.Index";
    /**个性化推荐*/
    public static final String PREFER_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Personality.Prefer";
    /**成长等级*/
    public static final String POINTS_TO_GRADING_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_Grading.PointsToGrading";
    /** 个人中心红点标志 */
    public static final String ME_RED_POINT_KEY = "me_red_point";
}
