/*
 * Keeps the device's two IMEI values in static fields, mirrored in IdentityPrefs. restoreSavedImei
 * loads the saved values during DeviceIdentity.init. loadImei later tries to read fresh values
 * from TelephonyManager and saves any non-empty result. When the OS level or a missing permission
 * blocks reading, loadImei returns the restored value unchanged.
 */
package zalverel.identity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

/**
 * 设备唯一标识获取帮助类
 *
 * <p>ImeiHelper 会在 {@link zalverel.identity.DeviceIdentity#init} 初始化 Context 后自动恢复本地缓存。</p>
 *
 * <p>IMEI 所对应的版本
 * <br> 1. Android Q 前，可读取 IMEI 信息，Android Q 后不可读取
 * <br> 2. 读取 READ_PHONE_STATE 权限的信息
 * </p>
 */
public class ImeiHelper {
    /** 组件日志前缀 */
    public static final String LOG_TAG = "Identity-IMEIHelper-";
    /** 缓存 IMEI 值 */
    public static String imei = "";
    /** 缓存 IMEI2 值 */
    public static String imei2 = "";

    public static final String PREF_KEY_IMEI = "sp_key_valid_imei";
    public static final String PREF_KEY_IMEI_2 = "sp_key_valid_imei_2";

    /**
     * 读取设备 IMEI，读取到的有效值会保存到本地
     *
     * @return IMEI，无法读取时返回缓存值
     */
    public static String loadImei() {
        // From Android Q on, no read is attempted, so callers get whatever restoreSavedImei
        // loaded, which may be an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return imei;
        }
        // On Marshmallow and later, a missing READ_PHONE_STATE grant also returns the cached
        // value; below M the permission is not checked at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && DeviceIdentity.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return imei;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    DeviceIdentity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Each read has its own try block, so if one fails, for example through a missing
            // method or a SecurityException, the later fallbacks still run.
            try {
                // API 26+ 直接获取双卡 IMEI 信息
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = telephonyManager.getImei(0);
                    imei2 = telephonyManager.getImei(1);
                }
            } catch (Throwable e) {}
            try {
                // IMEI_2 仍为空时通过 getDeviceId(1) 读取
                if (TextUtils.isEmpty(imei2)) {
                    imei2 = telephonyManager.getDeviceId(1);
                }
            } catch (Throwable e) {}
            try {
                // IMEI_1 仍为空时通过 getDeviceId(0) 读取
                if (TextUtils.isEmpty(imei)) {
                    imei = telephonyManager.getDeviceId(0);
                }
            } catch (Throwable e) {}
            try {
                // 不区分卡槽读取
                if (TextUtils.isEmpty(imei)) {
                    imei = telephonyManager.getDeviceId();
                }
            } catch (Throwable e) {}
            // Example: if slot 0 reads empty and slot 1 reads a value, imei takes imei2's value
            // and both keys are saved with the same string.
            if (TextUtils.isEmpty(imei) && !TextUtils.isEmpty(imei2)) {
                imei = imei2;
            }
        } catch (Throwable t) {
            LOG.E(LOG_TAG, t.getMessage());
        }
        // 保存有效数据
        if (!TextUtils.isEmpty(imei)) {
            imei = imei.trim();
            IdentityPrefs.getInstance().putString(PREF_KEY_IMEI, imei);
        }
        if (!TextUtils.isEmpty(imei2)) {
            imei2 = imei2.trim();
            IdentityPrefs.getInstance().putString(PREF_KEY_IMEI_2, imei2);
        }
        LOG.D(LOG_TAG + "init imei: ", imei);
        LOG.D(LOG_TAG + "init imei2: ", imei2);
        return imei;
    }

    /**
     * 缓存的 IMEI 值
     */
    public static String getImei() {
        return imei;
    }

    /**
     * IMEI2 值
     */
    public static String getImei2() {
        return imei2;
    }

    /**
     * 从 SharedPreferences 恢复上次缓存的 IMEI/IMEI2 值
     */
    public static void restoreSavedImei() {
        // Missing keys default to an empty string, so both fields are non-null after a restore.
        imei = IdentityPrefs.getInstance().getString(PREF_KEY_IMEI, "");
        LOG.I(LOG_TAG, "恢复之前保存的IMEI: " + imei);
        imei2 = IdentityPrefs.getInstance().getString(PREF_KEY_IMEI_2, "");
        LOG.I(LOG_TAG, "恢复之前保存的IMEI_2: " + imei2);
    }
}
