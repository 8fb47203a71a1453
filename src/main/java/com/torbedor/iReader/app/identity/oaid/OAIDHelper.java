/*
 * Obtains the device OAID through MdidSdkHelper, first setting up an SDK certificate and retrying
 * on a timer after failures. init runs once per process: it loads the native library and submits
 * runInit to a single-thread scheduled executor. realInitOaid makes sure a certificate is
 * accepted, downloading one through MiitCertManager and re-entering with needDownload false when
 * none is usable. initSdk then hands an IdentifierListener to the SDK. A valid OAID is stored in
 * the static oaid field and IdentityPrefs, and the callback is told. A failure goes through
 * onSupportFail, which tries OaidManager once, and then onIdsFail, which reschedules init. All
 * state is static and shared between callers and the executor thread.
 */
package com.torbedor.iReader.app.identity.oaid;

import android.os.Build;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.torbedor.iReader.tools.LOG;

import zalverel.identity.AttributionReporter;
import zalverel.identity.DeviceIdentity;
import zalverel.identity.IdentityPrefs;
import zalverel.miitcert.MiitCertManager;
import oaid.OaidManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class OAIDHelper {
    // 5.1(API 22)以下不获取oaid
    public static final int MIN_SDK_VERSION = 22;

    /**
     * Preferences key for the last OAID that passed isValidOaid; it is written on success and read
     * back by restoreSavedOaid.
     */
    public static final String KEY_VALID_OAID = "sp_key_valid_oaid";
    /**
     * Prefix of a boolean preference key with the SDK version code appended, so the no-support
     * flag set in initSdk only stops retries for that same version code.
     */
    public static final String KEY_OAID_NOSUPPORT_PREFIX = "sp_key_oaid_nosupport:";
    /**
     * Number of retries already scheduled and the index into RETRY_DELAYS_SECONDS for the next
     * one; zero also lets onSupportFail try OaidManager.
     */
    public static final AtomicInteger retryCount = new AtomicInteger(0);
    // 失败后每次重试的延迟(秒)
    public static final long[] RETRY_DELAYS_SECONDS = {
            0, 3, 6,
            10, 15, 30,
            60
    };

    /**
     * Latest OAID known to this process; it stays empty until the listener, storeOaid or
     * restoreSavedOaid sets a valid value.
     */
    public static volatile String oaid = "";
    public static final String LOG_TAG = "Identity-OAIDHelper-";
    /**
     * Set by the first init call that passes the API level and isIdEnabled checks, so later init
     * calls return at once; nothing here resets it.
     */
    public static boolean initStarted = false;
    /**
     * True once MdidSdkHelper.InitCert accepted a certificate; after that, ensureCertInited skips
     * both reading and downloading.
     */
    public static volatile boolean certInited = false;
    public static volatile boolean nativeLibLoaded = false;
    public static final int UNSET_CODE = -1;


    // 轮询初始化器
    public static ScheduledExecutorService executor;
    /**
     * Set by initWithAssetCert before it retries. This limits that fallback to one attempt per
     * process and sends a second DEVICE_NOT_SUPPORT result to the failure path.
     */
    public static volatile boolean fallbackCertUsed = false;

    /**
     * Returns without work below MIN_SDK_VERSION, when isIdEnabled is false, or when an earlier
     * call already started. Otherwise it resets the retry counter and keeps the callback in
     * oaidCallback for storeOaid. The first attempt then runs on the executor with needDownload
     * true.
     */
    public static void init(OaidCallback callback) {
        LOG.I(LOG_TAG, "开始获取oaid");
        if (Build.VERSION.SDK_INT < MIN_SDK_VERSION) {
            LOG.I(LOG_TAG, "5.1之下不获取oaid");
            return;
        }

        if (!DeviceIdentity.isIdEnabled()) {
            LOG.I(LOG_TAG, "非主进程 不初始化");
            return;
        }

        if (initStarted) {
            return;
        }
        initStarted = true;

        loadNativeLib();
        retryCount.set(0);
        ensureExecutor();
        final OaidCallback finalCallback = callback;
        oaidCallback = callback;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                runInit(true, finalCallback);
            }
        });
    }

    /**
     * Stops while ensureCertInited is false, when either a download is pending and
     * CertFallbackCallback will re-enter, or the failure was only reported. Any Throwable is
     * reported and schedules no retry.
     */
    public static void realInitOaid(boolean needDownload, OaidCallback callback) {
        try {
            if (!ensureCertInited(needDownload, callback)) {
                return;
            }
            initSdk(callback);
        } catch (Throwable e) {
            DeviceIdentity.getCallback().onError(new Exception("realInitOAID", e));
        }
    }


    public interface OaidCallback {
        void onOaidObtained(String oaid);
        void onOaidFailed(int errorCode, String errorMsg);
    }

    /**
     * Callback given to init; storeOaid notifies this one rather than the callback carried along a
     * retry chain.
     */
    public static OaidCallback oaidCallback;

    /**
     * Receives the SDK result for one initSdk call and forwards success or failure to the callback
     * it was built with.
     */
    public static class IdentifierListener implements IIdentifierListener {

        public OaidCallback oaidUpdater;

        public IdentifierListener(OaidCallback oaidCallback) {
            this.oaidUpdater = oaidCallback;
        }

        @Override
        public void onSupport(IdSupplier idSupplier) {
            // A null supplier counts as a failure with UNSET_CODE and an empty message, and takes
            // the same retry path as an invalid OAID.
            if (idSupplier == null) {
                handleSupportFail(UNSET_CODE, "", oaidUpdater);
                return;
            }

            try {
                String oaid = idSupplier.getOAID();
                // An invalid value is passed on as the error message, so the raw value appears in
                // the failure log.
                if (!isValidOaid(oaid)) {
                    handleSupportFail(1008612, oaid, oaidUpdater);
                    return;
                } else {
                    LOG.I(LOG_TAG, "onSupport成功_OAID: " + oaid);
                }
                // The value is kept in memory and in preferences, and the caller is told. The
                // executor is then shut down so no further retry runs.
                setOaid(oaid);
                IdentityPrefs.getInstance().putString(KEY_VALID_OAID, oaid);
                if (oaidUpdater != null) {
                    oaidUpdater.onOaidObtained(oaid);
                }
                MiitCertManager.getInstance().checkRequestedToday();
                AttributionReporter.logReport("成功获取oaid");
                stopExecutor();
                // Reported only when at least one retry was scheduled. If OaidManager also failed,
                // a success on the third SDK attempt reports 2.
                if (getRetryCount().get() > 0) {
                    DeviceIdentity.getCallback().onIdReceived(LOG_TAG + "OAID获取成功, 重试次数：" + getRetryCount().get());
                }
            } catch (Throwable e) {
                DeviceIdentity.getCallback().onError(e);
            }
        }

    }

    public static void handleIdsFail(int errCode, String errMsg, OaidCallback oaidCallback) {
        onIdsFail(errCode, errMsg, oaidCallback);
    }

    public static void handleSupportFail(int errCode, String errMsg, OaidCallback oaidCallback) {
        onSupportFail(errCode, errMsg, oaidCallback);
    }

    public static void stopExecutor() {
        shutdownExecutor();
    }

    /**
     * Assigns the shared field and returns the value just set.
     */
    public static String setOaid(String s) {
        return oaid = s;
    }

    public static void scheduleInit(OaidCallback callback) {
        submitInit(callback);
    }

    public static void runInit(boolean d, OaidCallback callback) {
        realInitOaid(d, callback);
    }

    /**
     * Synchronized on the class, so concurrent submitInit calls cannot both create an executor.
     * ensureExecutor recreates it if it was shut down after this retry was scheduled.
     */
    public synchronized static void submitInit(final OaidCallback callback) {
        ensureExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                runInit(true, callback);
            }
        });
    }


    /**
     * Skipped once loaded, and also skipped whenever the DeviceIdentity callback reports IMEI as
     * enabled. A load error is only reported, so the flow continues without the library.
     */
    public static void loadNativeLib() {
        if (nativeLibLoaded) {
            return;
        }

        if (DeviceIdentity.getCallback().isImeiEnabled()) {
            return;
        }

        try {
            System.loadLibrary("msaoaidsec");
            nativeLibLoaded = true;
            LOG.I(LOG_TAG, "hasLoadLibrary");
        } catch (Throwable e) {
            DeviceIdentity.getCallback().onError(new Exception(LOG_TAG + "loadLibrary(msaoaidsec)", e));
        }
    }

    // 初始化证书, 本地没有可用证书时去下载
    public static boolean ensureCertInited(boolean needDownload, OaidCallback callback) {
        // Any branch other than a successful initCertSdk leaves certInited false, so the caller
        // stops. With needDownload true, a missing path or an empty read starts a download whose
        // callback re-enters with needDownload false. On that pass the same failures are only
        // reported.
        if (!certInited) {
            String certFilePath = MiitCertManager.getInstance().getCertFilePath();
            if (TextUtils.isEmpty(certFilePath)) {
                if (needDownload) {
                    LOG.I(LOG_TAG, "本地不存在证书需要去下载");
                    MiitCertManager.getInstance().requestCertUrl(new CertFallbackCallback(callback));
                } else {
                    LOG.I(LOG_TAG, "SDK证书,获取本地证书存储路径失败");
                    DeviceIdentity.getCallback().onIdReceived(LOG_TAG + "SDK证书,获取本地证书存储路径失败");
                }
            } else {
                // 读取证书文件
                String cert = MiitCertManager.getInstance().readCertFile(certFilePath);
                // 证书文件解析失败
                if (TextUtils.isEmpty(cert)) {
                    if (needDownload) {
                        LOG.I(LOG_TAG, "解析证书失败需要去下载");
                        MiitCertManager.getInstance().requestCertUrl(new CertFallbackCallback(callback));
                    } else {
                        LOG.I(LOG_TAG, "SDK证书解析失败");
                        DeviceIdentity.getCallback().onIdReceived(LOG_TAG + "SDK证书解析失败");
                    }
                } else {
                    // 使用非空证书进行初始化
                    initCertSdk(cert);
                }
            }
        }
        return certInited;
    }


    public static void initCertSdk(String cert) {
        LOG.I(LOG_TAG, "开始使用证书初始化SDK");
        // The SDK's boolean result becomes certInited directly, so a rejected certificate is read
        // and tried again on the next attempt.
        certInited = MdidSdkHelper.InitCert(DeviceIdentity.getContext(), cert);
        if (!certInited) {
            LOG.I(LOG_TAG, "开始使用证书初始化SDK--失败!!!!!");
        } else {
            LOG.I(LOG_TAG, "开始使用证书初始化SDK--成功");
        }
    }

    /**
     * Returns the SDK code. Most error codes hand the listener a freshly built IdSupplierImpl and
     * report the code, so the listener's own check decides the outcome. DEVICE_NOT_SUPPORT first
     * goes to initWithAssetCert, which calls this method once more.
     */
    public static int initSdk(OaidCallback callback) {
        LOG.I(LOG_TAG, "fetchOAID");
        IdentifierListener idsListener = new IdentifierListener(callback);
        int errCode = MdidSdkHelper.InitSdk(DeviceIdentity.getContext(), DeviceIdentity.isDebugMode(), idsListener);
        final int DEVICE_NOT_SUPPORTED = 1008611;
        final int INIT_HELPER_CALL_ERROR = 1008614;
        final int INIT_ERROR_RESULT_DELAY = 1008610;
        final int DEVICE_NOT_SUPPORT = 1008616;
        final int LOAD_CONFIG_ERROR = 1008612;
        final int LOAD_CONFIG_FILE_ERROR = 1008613;
        final int RESULT_CERT_ERROR = 1008615;
        IdSupplierImpl idSupplier = new IdSupplierImpl();
        if (errCode == DEVICE_NOT_SUPPORT) {
            if (fallbackCertUsed) {
                idsListener.onSupport(idSupplier);
                DeviceIdentity.getCallback().onIdReceived(LOG_TAG + "SDK初始化失败, code: " + errCode);
            } else {
                initWithAssetCert(callback);
            }
        } else if (errCode == LOAD_CONFIG_ERROR) {
            idsListener.onSupport(idSupplier);
            DeviceIdentity.getCallback().onIdReceived(LOG_TAG + "SDK初始化失败, code: " + errCode);
        } else if (errCode == LOAD_CONFIG_FILE_ERROR) {
            idsListener.onSupport(idSupplier);
            DeviceIdentity.getCallback().onIdReceived(LOG_TAG + "SDK初始化失败, code: " + errCode);
        } else if (errCode == DEVICE_NOT_SUPPORTED) {
            // Flags this SDK version code as unsupported; onIdsFail reads the flag and schedules
            // no more retries.
            IdentityPrefs.getInstance().putBoolean(KEY_OAID_NOSUPPORT_PREFIX + MdidSdkHelper.SDK_VERSION_CODE, true);
            idsListener.onSupport(idSupplier);
            DeviceIdentity.getCallback().onIdReceived(LOG_TAG + "SDK初始化失败, code: " + errCode);
        } else if (errCode == RESULT_CERT_ERROR) {
            idsListener.onSupport(idSupplier);
            DeviceIdentity.getCallback().onIdReceived(LOG_TAG + "SDK初始化失败, code: " + errCode);
        } else if (errCode == INIT_HELPER_CALL_ERROR || errCode == INIT_ERROR_RESULT_DELAY) {
        } else {
            // Unknown codes are only reported; they do not call the listener and schedule no
            // retry.
            String err = "getDeviceIds: unknown code: " + errCode;
            DeviceIdentity.getCallback().onIdReceived(LOG_TAG + "SDK初始化失败, code unknown: " + errCode);
        }
        return errCode;
    }

    /**
     * Rejects null or empty strings, "0", and the all-zero value with and without dashes; any
     * other non-empty string counts as valid.
     */
    public static boolean isValidOaid(String oaid) {
        if (TextUtils.isEmpty(oaid)) {
            return false;
        }

        if (oaid.equals("0")) {
            return false;
        }
        if (oaid.equals("00000000-0000-0000-0000-000000000000")) {
            return false;
        }
        if (oaid.equals("00000000000000000000000000000000")) {
            return false;
        }
        return true;
    }

    public static AtomicInteger getRetryCount() {
        return retryCount;
    }

    /**
     * On the first failure, while retryCount is zero, OaidManager is asked before any retry. A
     * valid answer is saved through storeOaid; otherwise the original code and message go to
     * handleIdsFail. Later failures go straight to onIdsFail.
     */
    public static void onSupportFail(final int errCode, final String errMsg, final OaidCallback callback) {
        LOG.I(LOG_TAG, "onSupport失败_onIdsFail: " + errCode + ", " + errMsg);
        if (retryCount.get() == 0) {
            try {
                OaidManager.getOaid(zalverel.identity.DeviceIdentity.getContext(),
                        new oaid.OaidCallback() {
                            @Override
                            public void onSuccess(String source, String oaid) {
                                LOG.I(LOG_TAG, "使用" + source + "存在oaid=" + oaid);
                                if (isValidOaid(oaid)) {
                                    storeOaid(oaid);
                                    DeviceIdentity.getCallback().onIdReceived(LOG_TAG + "OAID获取成功, 通过" + source + "原生获取");
                                } else {
                                    handleIdsFail(errCode, errMsg, callback);
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                handleIdsFail(errCode, errMsg, callback);
                            }
                        });
            } catch (Exception e) {
                // A synchronous exception from OaidManager falls back to the normal retry path
                // with the original error.
                onIdsFail(errCode, errMsg, callback);
            }
        } else {
            onIdsFail(errCode, errMsg, callback);
        }
    }

    public static void onIdsFail(int errCode, String errMsg, OaidCallback callback) {

        // Retries while no no-support flag is stored and fewer than seven retries were scheduled.
        // getAndIncrement picks the delay: 0 s after the first failure, 3 s after the second, up
        // to 60 s after the seventh. The eighth failure finds retryCount 7 and shuts the executor
        // down.
        if (!IdentityPrefs.getInstance().getBoolean(KEY_OAID_NOSUPPORT_PREFIX + MdidSdkHelper.SDK_VERSION_CODE, false)
                && retryCount.get() < RETRY_DELAYS_SECONDS.length) {
            ensureExecutor();
            final int count = retryCount.getAndIncrement();
            final long delay = RETRY_DELAYS_SECONDS[count];
            final OaidCallback finalCallback = callback;
            // The delayed task only submits a new runInit through scheduleInit, so the attempt
            // itself runs as a separate task with needDownload true.
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    scheduleInit(finalCallback);
                }
            }, delay, TimeUnit.SECONDS);
            LOG.I(LOG_TAG, "onIdsFail 延迟重试执行: " + delay + "秒");
        } else {
            LOG.I(LOG_TAG, "onIdsFail 不再延迟执行 结束");
            shutdownExecutor();
        }
        // The callback hears every failure, including ones that still have a retry scheduled.
        if (callback != null) {
            callback.onOaidFailed(errCode, errMsg);
        }
    }

    /**
     * Reads the certificate named by MiitCertManager.getCertFileName and, when the result is
     * non-empty, passes it to InitCert. An empty read keeps the previous certInited value, and
     * initSdk is still called once.
     */
    public static void initWithAssetCert(OaidCallback oaidCallback) {
        if (!fallbackCertUsed) {
            LOG.E(LOG_TAG, "兜底方案 用assets目录里的证书进行初始化");
            fallbackCertUsed = true;
            final String certFilePath = MiitCertManager.getCertFileName();
            String cert = MiitCertManager.getInstance().readCertFile(certFilePath);
            if (!TextUtils.isEmpty(cert)) {
                certInited = MdidSdkHelper.InitCert(DeviceIdentity.getContext(), cert);
            }
            MiitCertManager.getInstance().clearRequestTime();
            initSdk(oaidCallback);
        }
    }

    /**
     * Resumes the flow after a certificate download; passing needDownload false prevents a second
     * download from that attempt.
     */
    public static class CertFallbackCallback implements MiitCertManager.CertCallback {

        public OaidCallback oaidCallback;

        public CertFallbackCallback(OaidCallback oaidCallback) {
            this.oaidCallback = oaidCallback;
        }

        @Override
        public void onComplete() {
            runInit(false, oaidCallback);
        }
    }

    /**
     * Builds a new single-thread scheduler when none exists or the old one was shut down, so a
     * shutdown after success or final failure does not block later submits.
     */
    public static void ensureExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
    }

    /**
     * Shutdown errors are ignored and the reference is cleared, so the next ensureExecutor builds
     * a fresh executor.
     */
    public static void shutdownExecutor() {
        if (executor != null) {
            try {
                executor.shutdown();
            } catch (Throwable ignored) {
            }
            executor = null;
        }
    }

    /**
     * Success path for an OAID found by OaidManager. Unlike the listener, it notifies the init
     * callback held in oaidCallback and reports no retry count.
     */
    public static void storeOaid(String oaid) {
        OAIDHelper.oaid = oaid;
        IdentityPrefs.getInstance().putString(KEY_VALID_OAID, OAIDHelper.oaid);
        if (oaidCallback != null) {
            oaidCallback.onOaidObtained(OAIDHelper.oaid);
        }
        AttributionReporter.logReport("成功获取oaid");
        shutdownExecutor();
    }

    public static String getOaid() {
        return oaid;
    }

    /**
     * Overwrites oaid only when the saved value is valid, but logs whatever was read.
     */
    public static void restoreSavedOaid() {
        final String savedOaid = IdentityPrefs.getInstance().getString(KEY_VALID_OAID, "");
        if (isValidOaid(savedOaid)) {
            oaid = savedOaid;
        }
        LOG.I(LOG_TAG, "恢复之前保存的oaid: " + savedOaid);
    }
}
