/*
 * Creates WeChat OpenSDK API objects with the "weixin" app id from AuthManager. The checks compare
 * the installed app's reported support level against fixed thresholds, and build an unregistered
 * API when the caller passes null. getFileShareUri turns a local path into a FileProvider content
 * URI readable by the WeChat package, but only on Android 11 or later with the highest threshold
 * met; otherwise the path comes back unchanged.
 */
package zalverel.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torbedor.iReader.tools.LOG;

import app.util2.StringUtils;

import java.io.File;

public class WeChatHelper {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static final int MIN_SUPPORT_API = 553779201;

    //小程序的用户名
    public static final String MINI_PROGRAM_USER_NAME = "YOUR_MINI_PROGRAM_USER_NAME";
    //小程序的path
    public static final String MINI_PROGRAM_PATH = "/pages/book_detail/book_detail?bookId={bookId}";

    public static final IWXAPI createRegisteredApi(Context context) {
        IWXAPI wxApi = createApi(context);
        // Registers under the same "weixin" app id the API was created with.
        wxApi.registerApp(AuthManager.getAppId(context, "weixin"));
        return wxApi;
    }

    public static final IWXAPI createApi(Context context) {
        return WXAPIFactory.createWXAPI(context, AuthManager.getAppId(context, "weixin"));
    }

    public static final boolean isWechatInstalled(Context context, IWXAPI api) {
        if (api == null) api = createApi(context);
        return api != null && api.isWXAppInstalled();
    }

    public static final boolean supportsMinApi(Context context, IWXAPI api) {
        if (api == null) api = createApi(context);
        // Returns true when the reported level is at or above the threshold; levels are compared
        // as plain ints.
        int supportVerion = api.getWXAppSupportAPI();
        if (supportVerion >= MIN_SUPPORT_API) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean supportsMidApi(Context context, IWXAPI api) {
        if (api == null) api = createApi(context);
        int supportVerion = api.getWXAppSupportAPI();
        if (supportVerion >= 570425345) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean supportsBaseApi(Context context, IWXAPI wechatApi) {
        if (wechatApi == null) wechatApi = createApi(context);
        int supportVerion = wechatApi.getWXAppSupportAPI();
        if (supportVerion >= 654314752) {
            return true;
        } else {
            return false;
        }
    }



    public static final boolean supportsNewApi(Context context, IWXAPI api) {
        if (api == null) api = createApi(context);
        int supportVerion = api.getWXAppSupportAPI();
        if (supportVerion >= 620756993) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static String getFileShareUri(Context context, String filePath, IWXAPI wechatApi) {
        String shareFilePath = filePath;
        if (isAndroid11OrLater() && supportsBaseApi(context, wechatApi)) {
            // A null or empty path, as judged by StringUtils, is returned as is, before any File
            // is built.
            if (StringUtils.isNullString(filePath)) return filePath;
            File file = new File(filePath);
            // A path to a missing file is returned unchanged, not as a URI.
            if (file.exists()) {
                // The authority is the package name + ".fileprovider", e.g. "a.b" gives
                // "a.b.fileprovider". getUriForFile throws if no provider is declared for it.
                String authority = context.getPackageName() + ".fileprovider";
                try {
                    Uri shareFileUri = FileProvider.getUriForFile(context, authority, file);
                    // Grants read access on this one URI to the WeChat package only.
                    context.grantUriPermission(WECHAT_PACKAGE, shareFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareFilePath = shareFileUri.toString();
                } catch (Exception e) {
                    // On any failure the error is logged and the original path is returned.
                    LOG.e(e);
                }
            }
        }
        return shareFilePath;
    }

}
