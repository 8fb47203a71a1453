package zalverel.url;

import com.torbedor.iReader.app.URL;

/**
 * Pages of the membership: the super VIP page and the user's own VIP page.
 */
public class UrlConfig {

    public static final String URL_SVIP = URL.URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Vip.Svip";
    public static final String URL_MY_VIP = URL.URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Vip.MyVip";
}
