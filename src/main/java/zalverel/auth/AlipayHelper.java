/*
 * Lazily builds one shared Alipay share SDK API from the app context and the "ap_share" app id
 * from AuthManager, then answers whether Alipay is installed and supports the API.
 */
package zalverel.auth;

import com.alipay.share.sdk.openapi.APAPIFactory;
import com.alipay.share.sdk.openapi.IAPApi;
import com.torbedor.iReader.app.APP;

public class AlipayHelper {

    public static IAPApi api;

    public AlipayHelper() {
        // Every call to new fails, so the members can only be used statically.
        throw new AssertionError();
    }

    /**
     * 是否支持 api
     */
    public static boolean isAlipaySupportApi() {
        IAPApi api = getApi();
        return api.isZFBSupportAPI();
    }

    public static IAPApi getApi() {
        if (api == null) {
            api = APAPIFactory.createZFBApi(APP.getAppContext(),
                    AuthManager.getAppId(APP.getAppContext(), "ap_share"), false);
        }
        return api;
    }

    /**
     * 是否安装 app
     */
    public static boolean isAlipayInstalled() {
        return getApi().isZFBAppInstalled();

    }
}
