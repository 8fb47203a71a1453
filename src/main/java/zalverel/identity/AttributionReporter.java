/*
 * Decides whether attribution reports go ahead. shouldSkipReport returns true when DeviceIdentity
 * marks the process as not enabled or the account has no user name, and logs which check failed
 * along with the caller's label. logReport logs a report that did go ahead.
 */
package zalverel.identity;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;

/**
 * 归因新统一上报工具类
 * <p>
 * 封装归因新上报入口的公共判断逻辑：
 * - 只有主进程时上报
 * - 只有已登录账号时上报
 */
public class AttributionReporter {

    public static final String LOG_TAG = "归因新";

    /**
     * 判断是否应该跳过归因新上报
     *
     * @param logLabel 日志标签，用于标识调用来源
     * @return true=跳过上报，false=正常上报
     */
    public static boolean shouldSkipReport(String logLabel) {
        // Reads the flag set by DeviceIdentity.init; before init the flag defaults to true, so
        // only the account check can cause a skip.
        if (!DeviceIdentity.isIdEnabled()) {
            LOG.I(LOG_TAG, "非主进程，不上报，type=" + logLabel);
            return true;
        }
        // TextUtils.isEmpty treats a null user name and an empty one alike.
        if (TextUtils.isEmpty(Account.getInstance().getUserName())) {
            LOG.I(LOG_TAG, "没有帐号，不上报，type=" + logLabel);
            return true;
        }
        return false;
    }

    /**
     * 记录归因新上报日志
     *
     * @param logLabel 日志标签
     */
    public static void logReport(String logLabel) {
        LOG.I(LOG_TAG, "归因埋点上报，type=" + logLabel);
    }

    /** 归因新定时轮询成功 */
    public static final String LOG_POLL_SUCCESS = "定时轮询成功";
    /** 归因新成功获取oaid */
    public static final String LOG_GOT_OAID = "成功获取oaid";
    /** 归因新成功获取i号 */
    public static final String LOG_GOT_I_NUMBER = "成功获取i号";
    /** 归因新成功获取imei */
    public static final String LOG_GOT_IMEI = "成功获取imei";
    /** 归因新成功切换账号 */
    public static final String LOG_SWITCH_ACCOUNT_SUCCESS = "成功切换账号";
    /** 归因新主界面启动成功 */
    public static final String LOG_MAIN_LAUNCH_SUCCESS = "主界面启动成功";
}
