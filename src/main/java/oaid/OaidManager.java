/*
 * Picks an advertising-ID lookup by device brand and keeps the last synchronous result in a shared
 * static field. getOaid normalises the context and creates the shared OaidProvider on first use.
 * It then runs fetchOaid, which tries the synchronous lookups first and reports a hit straight to
 * the callback, then starts an asynchronous bound lookup for the remaining brands and returns
 * empty. An empty result triggers fallbackFetch, so IDs from asynchronous lookups arrive only
 * through the callback.
 */
package oaid;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

public final class OaidManager {
    /**
     * Last value stored by getOaid; it is empty whenever the ID can only arrive later through the
     * callback.
     */
    public static String oaid ;
    /**
     * Set on the first getOaid call; fallbackFetch and fetchOaid dereference it, so getOaid must
     * run before either is called directly.
     */
    public static OaidProvider provider;

    public static void fallbackFetch(OaidCallback callback){
        provider.getGoogleOaid(callback);
    }

    public static String getOaid(Context context, OaidCallback callback) {

        // Any non-Application context is swapped for its application context, so the shared
        // provider keeps that context rather than the caller's component; a null context passes
        // through unchanged.
        if (context != null && !(context instanceof Application)) {
            context = context.getApplicationContext();
        }

        if (provider == null)
            provider = OaidProvider.getInstance(context);

        oaid = fetchOaid(context,callback);

        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        } else {
            // Reached both when no brand matched and when an asynchronous brand lookup was
            // started, so in the latter case the callback can receive results from both lookups.
            fallbackFetch(callback);
            return oaid;
        }
    }

    /**
     * Brand checks run in a fixed order, and a synchronous lookup that comes back empty falls
     * through to the later checks. The callback must be non-null here, since onSuccess is called
     * on it directly.
     */
    public static String fetchOaid(Context context,OaidCallback callback){
        String oaid = "";

        // 华为
        if (DeviceBrandChecker.isHuawei() || DeviceBrandChecker.isHonor()) {

            oaid = provider.getHuaweiOaid();
            if (!TextUtils.isEmpty(oaid)) {
                callback.onSuccess(OaidProvider.HUAWEI_CHANNEL,oaid);
                return oaid;
            }
        }

        // 小米、Redmi
        if (DeviceBrandChecker.isXiaomi() || DeviceBrandChecker.isRedmi() || DeviceBrandChecker.isPoco()) {
            oaid = provider.getXiaomiOaid();
            if (!TextUtils.isEmpty(oaid)) {
                callback.onSuccess(OaidProvider.XIAOMI_CHANNEL , oaid);
                return oaid;
            }
        }

        // vivo
        if (DeviceBrandChecker.isVivo()) {
            oaid = provider.getVivoOaid();

            if (!TextUtils.isEmpty(oaid)) {
                callback.onSuccess(OaidProvider.VIVO_CHANNEL , oaid) ;
                return oaid;
            }
        }

        // 魅族
        if (DeviceBrandChecker.isMeizu()) {
            oaid = provider.getMeizuOaid();

            if (!TextUtils.isEmpty(oaid)) {
                callback.onSuccess(OaidProvider.MEIZU_CHANNEL,oaid);
                return oaid;
            }
        }

        // Nubia
        if (DeviceBrandChecker.isNubia()) {

            oaid = provider.getNubiaOaid();
            if (!TextUtils.isEmpty(oaid)) {
                callback.onSuccess(OaidProvider.NUBIA_CHANNEL , oaid);
                return oaid;
            }
        }

        // 酷赛
        if (DeviceBrandChecker.isCoolpadPhone()) {
            oaid = provider.getKeyguardOaid();
            if (!TextUtils.isEmpty(oaid)) {
                callback.onSuccess(OaidProvider.KEYGUARD_CHANNEL , oaid);
                return oaid;
            }
        }

        // OPPO、realme
        if (DeviceBrandChecker.isOppo() || DeviceBrandChecker.isRealme()){
            // Each asynchronous branch returns empty right after starting a bind, and the ID
            // reaches the callback later.
            provider.getOppoOaid(callback);
            return "";
        }

        // 联想、zui
        if (DeviceBrandChecker.isLenovo() || DeviceBrandChecker.isZui()) {
            provider.getLenovoOaid(callback);
            return "";
        }

        // 三星手机
        if (DeviceBrandChecker.isSamsung()) {
            provider.getSamsungOaid(callback);
            return "";
        }

        // 华硕
        if (DeviceBrandChecker.isAsus()) {
            provider.getAsusOaid(callback);
            return "";
        }

        // 酷派
        if (DeviceBrandChecker.isCoolpad(context)) {
            provider.getCoolpadOaid(callback);
            return "";
        }

        //卓易
        if(DeviceBrandChecker.isCreator()){
            provider.getCreatorOaid(callback);
            return "";
        }

        // No synchronous lookup produced an ID, so this returns the empty value left by the last
        // attempt.
        return oaid;
    }

}
