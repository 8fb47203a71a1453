/*
 * Holds the identity module's shared state in static fields that init fills: the application
 * context, the callback, a debug flag and the enabled flag. init must run before any preference
 * read, because IdentityPrefs opens its file through getContext. ImeiHelper restores its cached
 * values during init itself. Other classes read these fields through the static getters, for
 * example AttributionReporter checking isIdEnabled.
 */
package zalverel.identity;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.torbedor.iReader.app.identity.oaid.OAIDHelper;
import com.torbedor.iReader.tools.LOG;

/**
 * 设备标识模块统一入口
 *
 * <p>调用 init() 保存 Context、调试开关、主进程标记及回调，
 * 并恢复本地缓存的设备标识。</p>
 *
 * @see ImeiHelper
 */
public class DeviceIdentity {

    /** 是否为主进程，非主进程时不做归因上报 */
    public static boolean isIdEnabled = true;
    /** 外部回调 */
    public static IdentityCallback callback;
    /** 全局 Context，模块内统一使用此引用，调用方通过 getContext() 获取 */
    public static Context appContext;
    /**
     * Set only by init; it stays false until init runs.
     */
    public static boolean debugMode;
    /** 组件日志前缀 */
    public static final String LOG_TAG = "Identity-";

    /**
     * 设备标识模块入口
     * 必须在读取设备标识前调用以完成 Context、调试开关、主进程标记及回调的统一设置。
     *
     * @param context 用于获取设备标识的上下文
     * @param debug 是否为调试版本
     * @param idEnabled 是否为主进程
     */
    public static void init(@NonNull Application context, boolean debug, boolean idEnabled, @NonNull DeviceIdentity.IdentityCallback identityCallback) {
        // @NonNull is not enforced at runtime, so nulls are rejected here before any field
        // changes.
        if (context == null || identityCallback == null) {
            throw new IllegalArgumentException(LOG_TAG + "参数不能为null!!");
        }
        // The fields are assigned before the restore calls below because restoring reads
        // preferences through getContext, which needs appContext to be set.
        appContext = context;
        callback = identityCallback;
        debugMode = debug;
        isIdEnabled = idEnabled;

        // 优先恢复本地缓存
        ImeiHelper.restoreSavedImei();
        // The OAID restore and native library load run only on API 22 and above; lower levels get
        // only the IMEI restore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            OAIDHelper.restoreSavedOaid();
            OAIDHelper.loadNativeLib();
        }
        LOG.I(LOG_TAG, "初始化完成");
    }

    /**
     * 获取外部回调
     */
    public static IdentityCallback getCallback() {
        return callback;
    }

    /**
     * 判断：是否为调试版本
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 判断：是否为主进程
     */
    public static boolean isIdEnabled() {
        return isIdEnabled;
    }

    /**
     * 获取设备标识的全局 Context，
     * 所有模块读取设备标识前，应先通过 {@link #init} 完成初始化。
     *
     * @return 设备 Application Context，未初始化返回 null
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * 设备标识模块回调
     */
    public interface IdentityCallback{
        /**
         * 出错时回调
         */
        void onError(Throwable e);

        void onIdReceived(String onStart);

        boolean isImeiEnabled();

        boolean isOaidEnabled();

        boolean isDebugEnabled();

        boolean isAndroidIdEnabled();
    }
}
