/*
 * Reads the device's advertising identifier through a different mechanism for each brand. Some
 * lookups run synchronously through reflection, a content provider or a client library, and return
 * a string. Others bind to a vendor service through OaidServiceConnection.bind and deliver the
 * result later via OaidCallback. Each bound lookup builds its Intent, passes a channel label that
 * the callback receives along with the ID, and supplies a lambda that turns the returned IBinder
 * into a string. On an exception the synchronous lookups log it and return the empty string, so
 * callers test for emptiness.
 */
package oaid;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.android.creator.IdsSupplier;
import com.asus.msa.SupplementaryDID.IDidAidlInterface;
import com.coolpad.deviceidsupport.IDeviceIdManager;
import com.heytap.openid.IOpenID;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.samsung.android.deviceidservice.IDeviceIdService;
import com.torbedor.iReader.tools.LOG;
import com.zui.deviceidservice.IDeviceidInterface;

import zalverel.adid.GoogleAdIdService;
import zalverel.identity.DeviceIdentity;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("all")
public class OaidProvider {
    /**
     * Context given to getInstance on first use; it may be null. Every lookup except getHuaweiOaid
     * checks it and treats null as no ID.
     */
    public final Context appContext;
    /**
     * Created lazily by getInstance and never replaced, so a context passed on later calls is
     * ignored.
     */
    public static OaidProvider instance ;

    public static final String LOG_TAG = "Identity-GetChannelOAIDUtil-";

    /**
     * Channel labels passed to OaidCallback.onSuccess so the receiver knows which lookup produced
     * the ID; OaidManager passes them for the synchronous lookups too.
     */
    public static final String SAMSUNG_CHANNEL = "三星";
    public static final String COOLPAD_CHANNEL = "酷派";
    public static final String OPPO_CHANNEL = "OPPO";
    public static final String VIVO_CHANNEL = "vivo";
    public static final String KEYGUARD_CHANNEL = "酷赛";
    public static final String ASUS_CHANNEL = "华硕";
    public static final String XIAOMI_CHANNEL = "小米";
    public static final String MEIZU_CHANNEL = "魅族";
    public static final String LENOVO_CHANNEL = "联想";
    public static final String NUBIA_CHANNEL = "Nubia";
    public static final String HUAWEI_CHANNEL = "华为";
    public static final String CREATOR_CHANNEL = "卓易";
    public static final String GOOGLE_CHANNEL = "谷歌框架";


    public OaidProvider(Context context) {
        appContext = context;
    }

    /**
     * Returns the shared instance and creates it on the first call, so the first caller's context
     * is the one kept.
     */
    public static OaidProvider getInstance(Context context){
        if(instance == null) {
            instance =new OaidProvider(context);
        }
        return instance;
    }

    /**
     * 三星手机
     * @param callback OaidCallback
     */
    public void getSamsungOaid(OaidCallback callback){
        // A missing context or callback returns without calling the callback, so the caller gets
        // neither success nor failure; each bound lookup below does the same.
        if (appContext == null || callback == null) return;
        Intent intent = new Intent();
        // Package and class are both set, because binding needs an explicit Intent on newer
        // Android versions.
        intent.setClassName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService");

        // The lambda runs later in onServiceConnected. A null interface yields the empty string,
        // which is still reported through onSuccess rather than onFailure.
        OaidServiceConnection.bind(appContext,SAMSUNG_CHANNEL,intent,callback,(IBinder service)->{
            IDeviceIdService idServer = IDeviceIdService.Stub.asInterface(service);
            return idServer != null ?idServer.getOAID():"";
        });
    }

    /**
     * 酷派官方
     * @param callback OaidCallback
     */
    public void getCoolpadOaid(OaidCallback callback){
        if (appContext == null || callback == null) return;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.coolpad.deviceidsupport",
                "com.coolpad.deviceidsupport.DeviceIdService"));

        OaidServiceConnection.bind(appContext,COOLPAD_CHANNEL,intent,callback,(IBinder service)->{
            IDeviceIdManager manager = IDeviceIdManager.Stub.asInterface(service);
            // This service takes the calling app's package name as an argument.
            return manager != null ? manager.getOAID(appContext.getPackageName()):"";
        });
    }

    /**
     * 小米官方
     * @return String
     */
    public String getXiaomiOaid(){
        String oaid = "";
        if(appContext == null)
            return oaid;

        // Loads the implementation class by name and calls its getOAID(Context) by reflection;
        // where the class does not exist, Class.forName throws and the catch leaves the result
        // empty.
        try {
            @SuppressLint("PrivateApi")
            Class<?> idProvider  = Class.forName("com.android.id.impl.IdProviderImpl");
            Object object = idProvider.newInstance();
            Method getOAID = idProvider.getMethod("getOAID", Context.class);
            oaid = (String) getOAID.invoke(object,appContext);
        } catch (Exception e) {
            LOG.I(LOG_TAG,"Xiaomi OAID获取异常: " + e.getMessage());
        }

        return oaid;
    }

    public String getMeizuOaid(){
        String oaid="";
        if(appContext == null)
            return oaid;

        Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
        String[] keys = new String[]{"oaid"};
        try {
            // The key array goes into the selection-arguments slot of query rather than into the
            // projection.
            Cursor cursor = appContext.getContentResolver().query(uri, null, null, keys, null);
            if (cursor != null){
                cursor.moveToFirst();
                // The ID is read from the value column of the first row; with no row or no such
                // column the read throws, and the catch leaves the result empty.
                oaid = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            LOG.I(LOG_TAG,"Meizu OAID获取异常: " + e.getMessage());
        }
        return oaid;
    }

    /**
     * 联想官方
     * @param callback OaidCallback
     */
    public void getLenovoOaid(OaidCallback callback){
        if (appContext == null || callback == null) return;
        Intent intent = new Intent();
        intent.setClassName("com.zui.deviceidservice",
                "com.zui.deviceidservice.DeviceidService");

        OaidServiceConnection.bind(appContext,LENOVO_CHANNEL,intent,callback,(IBinder service)->{
            IDeviceidInterface deviceidInterface = IDeviceidInterface.Stub.asInterface(service);
            return deviceidInterface != null ? deviceidInterface.getOAID():"";
        });
    }

    public String getNubiaOaid(){
        String oaid = "";
        if(appContext == null)
            return oaid;

        try {
            Uri uri = Uri.parse("content://cn.nubia.identity/identity");
            ContentProviderClient client = appContext.getContentResolver().acquireContentProviderClient(uri);
            // A null client means the provider is not present, so the empty result is returned at
            // once.
            if (client == null)
                return oaid;

            Bundle bundle = client.call("getOAID", null, null);
            // The client is freed before the bundle is read; close() exists from API 24 (N), and
            // release() is used on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                client.close();
            } else {
                client.release();
            }
            // A code of 0 marks success; a missing code defaults to -1 and leaves the result
            // empty.
            if (bundle.getInt("code", -1) == 0) {
                oaid = bundle.getString("id");
            }
        } catch (Exception e) {
            LOG.I(LOG_TAG,"Nubia OAID获取异常: " + e.getMessage());
        }
        return oaid;
    }

    public String getHuaweiOaid(){
        String oaid = "";
        try {
            // Uses the context from DeviceIdentity instead of appContext, so this lookup does not
            // depend on the context given to getInstance. A null info yields the empty string.
            boolean isSupported = AdvertisingIdClient.isAdvertisingIdAvailable(DeviceIdentity.getContext());
            if (isSupported) {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(DeviceIdentity.getContext());
                return info != null ? info.getId():oaid;
            }
        } catch (Exception e) {
            LOG.I(LOG_TAG,"Huawei OAID获取异常: " + e.getMessage());
        }

        return oaid;
    }

    /**
     * 华硕官方
     * @param callback OaidCallback
     */
    public void getAsusOaid(OaidCallback callback){
        if (appContext == null || callback == null) return;

        Intent intent = new Intent("com.asus.msa.action.ACCESS_DID");
        intent.setComponent(new ComponentName("com.asus.msa.SupplementaryDID",
                "com.asus.msa.SupplementaryDID.SupplementaryDIDService"));

        OaidServiceConnection.bind(appContext,ASUS_CHANNEL,intent,callback,(IBinder service)->{
            IDidAidlInterface idl = IDidAidlInterface.Stub.asInterface(service);
            return idl != null ? idl.getOAID():"";
        });
    }

    /**
     * OPPO官方
     * @param callback OaidCallback
     */
    public void getOppoOaid(OaidCallback callback) {
        if (appContext == null || callback == null) return;

        Intent intent = new Intent("action.com.heytap.openid.OPEN_ID_SERVICE");
        intent.setComponent(new ComponentName("com.heytap.openid","com.heytap.openid.IdentifyService"));

        OaidServiceConnection.bind(appContext,OPPO_CHANNEL,intent,callback,(IBinder service)->{
            // Unlike the other bound lookups, errors during conversion are caught here and
            // reported as an empty success, never through onFailure.
            try {
                return getOaidFromSignature(service);
            } catch (Exception e) {
                LOG.I(LOG_TAG,"Oppo OAID获取异常: " + e.getMessage());
            }
            return "";
        });
    }

    /**
     * vivo官方
     *
     * @return String
     */
    public String getVivoOaid() {
        String oaid = "";
        if (appContext == null)
            return oaid;

        Uri uriOaid = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");

        try {
            Cursor cursor = appContext.getContentResolver().query(uriOaid, null, null, null,  null);
            if (cursor != null) {
                cursor.moveToFirst();
                // As in getMeizuOaid, the ID comes from the value column of the first row; here
                // the ID kind is chosen by the URI path.
                oaid = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            LOG.I(LOG_TAG, "Vivo OAID获取异常: " + e.getMessage());
        }

        return oaid;
    }

    /**
     * 酷赛官方
     *
     * @return String
     */
    public String getKeyguardOaid() {
        String oaid = "";

        if (appContext == null)
            return oaid;

        // 通过系统服务获取KeyguardManager对象
        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null)
            return oaid;
        // getDeclaredMethod only finds methods declared on the runtime class itself; if the method
        // is absent, NoSuchMethodException lands in the catch.
        try {
            // 通过反射，获取对象方法
            Method method = keyguardManager.getClass().getDeclaredMethod("obtainOaid");
            // 通过方法，获取方法值，相当于 keyguardManager.obtainOaid();
            Object invokeOaid = method.invoke(keyguardManager);
            // A null result leaves the empty string; any other object is turned into the ID with
            // toString.
            if (invokeOaid != null) {
                oaid = invokeOaid.toString();
            }

        } catch (Exception e) {
            LOG.I(LOG_TAG, "获取酷赛手机 OAID获取异常: " + e.getMessage());
        }

        return oaid;
    }

    public void getCreatorOaid(OaidCallback callback){
        if (appContext == null || callback == null) return;

        Intent mIntent = new Intent("android.service.action.msa");
        // Only the package is set, not the class, so the system resolves the service that handles
        // this action within that package.
        mIntent.setPackage("com.android.creator");

        OaidServiceConnection.bind(appContext,CREATOR_CHANNEL,mIntent,callback,(IBinder service)->{
            IdsSupplier idSupplier = IdsSupplier.Stub.asInterface(service);
            return idSupplier != null ? idSupplier.getOAID():"";
        });

    }

    public void getGoogleOaid(OaidCallback callback){
        if (appContext == null || callback == null) return;

        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        // Bound by action plus package; OaidManager uses this lookup as the fallback when the
        // brand lookups find nothing synchronously.
        intent.setPackage("com.google.android.gms");

        OaidServiceConnection.bind(appContext,GOOGLE_CHANNEL,intent,callback,(IBinder service)->{
            GoogleAdIdService googleAdIdService = GoogleAdIdService.instance.asInterface(service);
            return googleAdIdService != null ? googleAdIdService.getId():"";
        });
    }

    /**
     * Builds the credentials that the bound open-ID service checks: this app's package name and
     * the SHA-1 of its first signing certificate as 40 lowercase hex characters. It throws if the
     * package info or the SHA1 algorithm is unavailable, and getOppoOaid catches both.
     */
    private String getOaidFromSignature(IBinder service) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        String oaid="";
        if(appContext == null)
            return oaid;
        String packageName = appContext.getPackageName();
        PackageManager packageManager = appContext.getPackageManager();
        //读取签名信息
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        Signature[] signatures = packageInfo.signatures;
        // Only the first signature is hashed.
        byte[] signature = signatures[0].toByteArray();

        //将签名转换为字符串参数
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        byte[] digestBytes = sha1.digest(signature);
        StringBuilder hash = new StringBuilder();
        for (byte b : digestBytes) {
            // Adding 0x100 makes every byte a three-digit hex string, and dropping the first digit
            // keeps a zero-padded pair: byte 0x0A gives 0x10A, "10a" and then "0a", and byte -1
            // gives 0x1FF, "1ff" and then "ff".
            String hex = Integer.toHexString (0x0100 + (b & 0x00FF));
            hash.append(hex.substring(1, 3));
        }

        //提供签名及包名，调用queryOaid接口获取oaid
        String packageSignature = hash.toString();
        oaid = queryOaid(service,packageName,packageSignature);
        return oaid;
    }

    private String queryOaid(IBinder service, String packageName, String packageSignature) {
        String oaid = "";
        // Requests the OUID kind of ID with the package name and the signature hash; a null
        // interface yields the empty string.
        IOpenID openID = IOpenID.Stub.asInterface(service);
        if (openID != null){
            oaid = openID.getSerID(packageName, packageSignature, "OUID");
        }
        return oaid;
    }
}
