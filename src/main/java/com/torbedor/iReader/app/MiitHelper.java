/*
 * Obtains the device OAID from MdidSdkHelper after loading a certificate supplied by CertManager.
 * getDeviceIds reads a stored certificate or asks CertManager to fetch one, and CertLoadCallback
 * resumes the same setup once the download succeeds. initMdidSdk starts the SDK with this object
 * as listener, and onSupport passes a non-empty OAID on to the OaidListener. One result code
 * triggers a single fallback through initCert to the certificate named by
 * CertManager.certFileName, while other failure codes report the error and call onSupport with a
 * fresh supplier; isCertInit, retryCount and mUltimateTry carry state across these calls.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;

import app.core.CertManager;
import app.util2.StringUtils;

public class MiitHelper implements IIdentifierListener{
    public static final String SP_KEY_OAID = "sp_key_miithelper_oaid";
    public static final String TAG = "OaidCertManager";
    // 最大重试次数
    public static final int MAX_RETRY_COUNT = 5;
    /**
     * Once true, getDeviceIds returns -1 without doing anything and initCert does nothing.
     */
    public boolean isCertInit = false;
    public boolean isSDKLogOn = false;
    /**
     * Only ever incremented in this class, so each instance retries at most five times.
     */
    public volatile int retryCount;

    /**
     * Set by initCert before its retry, so a repeat of the same code ends in a report instead of
     * another fallback.
     */
    public volatile boolean mUltimateTry = false;

    public OaidListener _listener;

    public MiitHelper(OaidListener listener) {
        _listener = listener;
    }

    /**
     * Starts the SDK with this object as the identifier listener and returns its result code.
     */
    private int CallFromReflect(Context cxt) {
        return MdidSdkHelper.InitSdk(cxt, isSDKLogOn, this);
    }

    /**
     * Loads the certificate named by CertManager.certFileName, clears CertManager's request time
     * and runs initMdidSdk again.
     */
    private void initCert(Context context) {
            if (!isCertInit) {
                LOG.E(TAG, "兜底方案 用assets目录里的证书进行初始化");
                mUltimateTry = true;
                String certPath = CertManager.getInstance().readCertFile(CertManager.certFileName);
                if (!StringUtils.isBlank(certPath)) {
                    isCertInit = MdidSdkHelper.InitCert(context, certPath);
                }
                CertManager.getInstance().clearRequestTime();
                initMdidSdk(context);
            }
    }

    private int initMdidSdk(Context context) {
        final int code = CallFromReflect(context);
        final IdSupplierImpl supplier = new IdSupplierImpl();
        // Because mUltimateTry is set before initCert calls back here, this fallback happens at
        // most once per instance.
        if (code == 1008616) {
            if (mUltimateTry) {
                onSupport(supplier);

                // 上报异常
                CertManager.getInstance().reportError("移动联盟安全SDK初始化失败", String.valueOf(code));
            } else {
                initCert(context);
            }
        } else if (code == 1008612) {
            // This and the next three codes pass a fresh IdSupplierImpl to onSupport and report
            // the code.
            onSupport(supplier);
            CertManager.getInstance().reportError("移动联盟安全SDK初始化失败", String.valueOf(code));
        } else if (code == 1008613) {
            onSupport(supplier);
            CertManager.getInstance().reportError("移动联盟安全SDK初始化失败", String.valueOf(code));
        } else if (code == 1008611) {
            onSupport(supplier);
            CertManager.getInstance().reportError("移动联盟安全SDK初始化失败", String.valueOf(code));
        } else if (code == 1008615) {
            onSupport(supplier);
            CertManager.getInstance().reportError("移动联盟安全SDK初始化失败", String.valueOf(code));
        } else if (code == 1008614 || code == 1008610) {
        } else {
            // Codes not listed above are reported with their value.
            String string = "getDeviceIds: unknown code: " + code;
            CertManager.getInstance().reportError("移动联盟安全SDK初始化失败", String.valueOf(code));
        }
        return code;
    }

    /**
     * Returns the SDK code when a stored certificate was read and the SDK started, else -1; when
     * the certificate must be downloaded, setup resumes later in CertLoadCallback, and exceptions
     * are logged with -1 returned.
     */
    public int getDeviceIds(Context context) {

        int code = -1;
        try {
            // 如果没有初始化过证书，先初始化证书
            if (!isCertInit) {
                String certDir = CertManager.getInstance().getCertPath();

                // No stored path or an unreadable file both trigger a certificate download.
                if (TextUtils.isEmpty(certDir)) {
                    CertManager.getInstance().fetchDownloadUrl(new CertLoadCallback(context));
                } else {
                    String certPath = CertManager.getInstance().readCertFile(certDir);

                    if (!TextUtils.isEmpty(certPath)) {
                        // 初始化SDK
                        isCertInit = MdidSdkHelper.InitCert(context, certPath);
                        code = initMdidSdk(context);
                    } else {
                        CertManager.getInstance().fetchDownloadUrl(new CertLoadCallback(context));
                    }
                }
            }
        } catch (Exception ex) {
            LOG.e(ex);
        }
        return code;
    }

    @Override
    public void onSupport(IdSupplier idSupplier) {
        // A null or unsupported supplier is ignored.
        if (null != idSupplier && idSupplier.isSupported()) {
            String oaid = null;
            try {
                oaid = idSupplier.getOAID();
                LOG.d("OaidCertManagerOAID:" + oaid);
            } catch (Throwable e) {
                // If reporting the failure itself throws, the method stops; otherwise oaid stays
                // null and the instanceof check below skips it.
                try {
                    CrashHandler.throwCustomCrash(e);
                } catch (Throwable crashError) {
                    return;
                }
            }

            try {
                // 确保非空
                if (oaid instanceof String) {
                    // 如果是anroid 8以上版本,oaid为空时,再去获取下oaid
                    if(TextUtils.isEmpty(oaid)){
                        // An empty OAID restarts getDeviceIds on Android O and later while fewer
                        // than five retries were made: with retryCount at 4 one more runs and the
                        // count becomes 5, after which empty results just return.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && retryCount < MAX_RETRY_COUNT){
                            retryCount++;
                            getDeviceIds(APP.getAppContext());
                        }
                        return;
                    }
                    // With no listener the OAID is dropped and requestIfNotToday is not called.
                    if (_listener != null) {
                        _listener.onOaidReceived(String.valueOf(oaid));
                        CertManager.getInstance().requestIfNotToday();
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * onSupport calls it only with a non-empty string.
     */
    public interface OaidListener {
        void onOaidReceived(@NonNull String oaid);
    }

    /**
     * Inner class, so loading the downloaded certificate updates the enclosing isCertInit.
     */
    public class CertLoadCallback implements CertManager.CertCallback {
        public Context context;
        public CertLoadCallback(Context ctx) {
            context = ctx;
        }

        @Override
        public void onSuccess() {
            // Follows the same read-and-init steps as getDeviceIds, but a missing path or file is
            // reported as a failure instead of fetching again, so downloads do not loop.
            String certDir = CertManager.getInstance().getCertPath();

            if (TextUtils.isEmpty(certDir)) {
                CertManager.getInstance().reportFailure("移动联盟安全SDK证书,获取本地证书存储路径失败");
            } else {
                String certPath = CertManager.getInstance().readCertFile(certDir);
                if (TextUtils.isEmpty(certPath)) {
                    CertManager.getInstance().reportFailure("移动联盟安全SDK证书解析失败");
                } else {
                    // 初始化SDK
                    isCertInit = MdidSdkHelper.InitCert(context, certPath);
                    initMdidSdk(context);
                }
            }
        }
    }
}
