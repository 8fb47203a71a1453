/*
 * Fetches, caches and reads a PEM certificate file. requestCertUrl posts the package name, and on
 * a successful reply compares the returned pemUrl with the URL saved in SPHelperTemp; only a
 * changed URL leads to downloadCert, which writes the file into a cert folder under the external
 * cache directory and, on success, saves both the URL and the request time. checkRequestedToday
 * uses that saved time to skip the request when one is already recorded for the current date.
 * getCertFilePath and readCertFile prefer the downloaded copy over the assets copy. Failures go
 * through reportError, and both network paths fall back to fetchOaid when the identity callback
 * reports OAID as disabled.
 */
package zalverel.miitcert;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.identity.oaid.OAIDHelper;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.util.TimeUtils;

import zalverel.http2.CacheHttpClient;
import zalverel.http2.AbstractHttpClient;
import zalverel.http2.HttpEventListener;
import zalverel.identity.DeviceIdentity;
import zalverel.account.BaseLoginTask;
import oaid.OaidCallback;
import oaid.OaidManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 管理工信部证书的下载与读取
 */
public class MiitCertManager {

    /**
     * Also prefixed to every message passed on by reportError.
     */
    public static final String LOG_TAG = "Identity-MiitCert-";

    /**
     * The instance is created when this holder class is first initialised, which happens on the
     * first getInstance call.
     */
    public static class InstanceHolder {

        public static final MiitCertManager INSTANCE = new MiitCertManager();

        public static MiitCertManager getInstance() {
            return INSTANCE;
        }

    }

    public MiitCertManager() {
    }

    public static MiitCertManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public static final String CERT_DOWNLOAD_URL_KEY = "cert_download_url";
    public static final String CERT_REQUEST_TIME_KEY = "cert_request_time";

    // 请求证书下载地址接口，地址有变化时下载证书
    public void requestCertUrl(CertCallback callback) {
        // With OAID disabled no request is sent and the callback is not invoked; only a native
        // OAID lookup is attempted.
        if (!DeviceIdentity.getCallback().isOaidEnabled()) {
            fetchOaid();
            return;
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("pkg_name", DeviceIdentity.getContext().getPackageName());
        // The map is handed to signParams before posting, so all parameters have to be in place
        // before this call.
        BaseLoginTask.signParams(map);

        AbstractHttpClient kapi = new CacheHttpClient(new HttpEventListener() {
            @Override
            public void onHttpEvent(final int code, Object obj) {
                String responseStr = String.valueOf(obj);
                LOG.E(LOG_TAG, "证书请求下载地址接口的结果：" + responseStr);
                // Code 5 is handled as success and code 0 as failure; any other code is ignored.
                switch (code) {
                    // 请求成功
                    case 5:

                        try {
                            JSONObject jsonObj = new JSONObject(responseStr);
                            int resultCode = jsonObj.optInt("code");
                            // A non-zero result code falls through without a download or an error
                            // report.
                            if (resultCode == 0) {
                                // 获取body对象
                                JSONObject body = jsonObj.optJSONObject("body");
                                // If "body" is missing, optJSONObject returns null and the
                                // resulting exception is caught below and only logged.
                                String downloadUrl = body.optString("pemUrl");
                                LOG.E(LOG_TAG, "证书下载地址：" + downloadUrl);
                                if (!TextUtils.isEmpty(downloadUrl)) {
                                    // 如果与本地证书下载地址未变，不需要再进行证书下载
                                    if (TextUtils.equals(downloadUrl, SPHelperTemp.getInstance().getString(CERT_DOWNLOAD_URL_KEY, ""))) {
                                        // Recording the time here makes checkRequestedToday skip
                                        // the request for the rest of the day even though nothing
                                        // was downloaded.
                                        SPHelperTemp.getInstance().setLong(CERT_REQUEST_TIME_KEY, System.currentTimeMillis());
                                        LOG.E(LOG_TAG, "证书下载地址和本地存储下载地址相同无需下载，直接保存请求时间");
                                    } else {
                                        // 下载证书文件
                                        startDownload(MiitCertManager.this, downloadUrl, callback);

                                        LOG.E(LOG_TAG, "开始下载证书");
                                    }
                                } else {
                                    // reportError also starts a native OAID lookup.
                                    reportError("证书接口获取的证书下载地址为空");
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }

                        break;
                    // 请求失败
                    case 0:

                        LOG.E(LOG_TAG, "证书请求下载地址接口请求失败");
                        reportError("证书接口请求失败: " + responseStr);
                        break;
                }
            }
        });

        LOG.E(LOG_TAG, "证书请求下载地址：" + URL.appendURLParamNoSign(URL.URL_POSTAL_PEM_URL_GET));
        LOG.E(LOG_TAG, "post Data：" + map.toString());

        kapi.postAsync(URL.appendURLParamNoSign(URL.URL_POSTAL_PEM_URL_GET), map);
    }

    /**
     * For a package named com.example.app this gives "com.example.app.cert.pem"; the same name is
     * used for the assets entry and for the downloaded file.
     */
    public static String getCertFileName() {
        return DeviceIdentity.getContext().getPackageName() + ".cert.pem";
    }

    private String getCertDir() {
        return DeviceIdentity.getContext().getExternalCacheDir() + File.separator + "cert" + File.separator;
    }

    /**
     * A path equal to the bare file name is read from assets and any other string is opened as a
     * file, matching the two kinds of value getCertFilePath returns.
     */
    public String readCertFile(String path) {

        try {
            InputStream inputStream = null;

            if (TextUtils.equals(path, getCertFileName())) {
                LOG.E(LOG_TAG, "解析assets目录里的证书");

                inputStream = DeviceIdentity.getContext().getAssets().open(path);
            } else {
                LOG.E(LOG_TAG, "解析sd卡里的证书");

                // An empty path, as returned by getCertFilePath when no certificate exists, throws
                // here and ends in an error report and an empty result.
                inputStream = new FileInputStream(path);
            }
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line, the last included, gets a trailing newline, so the PEM line
                    // layout is kept.
                    sb.append(line).append('\n');
                }
                String result = sb.toString();
                inputStream.close();

                return result;
            }
        } catch (Exception e) {
            // 通过回调上报异常
            DeviceIdentity.getCallback().onError(new Exception("Identity-MiitCert-parseCert", e));
        }
        // Reached only after an exception, so callers see "" for both a missing and an unreadable
        // certificate.
        LOG.E(LOG_TAG, "解析assets目录里的证书失败");
        return "";
    }

    /**
     * 检查当天是否进行过下载证书地址接口请求
     * 如果没有，需要请求接口预下载证书
     */
    public void checkRequestedToday() {
        // A default of 0 never falls on the current date, so a device with no stored time always
        // sends the request.
        long requestTime = SPHelperTemp.getInstance().getLong(CERT_REQUEST_TIME_KEY, 0);
        boolean requested = TimeUtils.isSameDate(requestTime, System.currentTimeMillis());
        LOG.E(LOG_TAG, "当天是否请求过下载地址接口："+(requested?"请求过":"未请求过"));
        if (!requested) {
            requestCertUrlNow();
        }
    }

    public void requestCertUrlNow() {
        // A null callback is allowed; downloadCert checks for null before calling onComplete.
        requestCertUrl(null);
    }

    public void clearRequestTime() {
        LOG.E(LOG_TAG, "清除当天请求的时间戳");
        // Resetting to 0 makes the next checkRequestedToday call send the request again.
        SPHelperTemp.getInstance().setLong(CERT_REQUEST_TIME_KEY, 0);
    }

    /**
     * 优先返回sd卡里的证书路径，其次为assets里的证书文件名，都不存在时返回空串
     */
    public String getCertFilePath() {
        try {
            // The downloaded copy in the cache directory takes priority over the bundled assets
            // copy.
            String path = getCertDir() + getCertFileName();
            if (new File(path).exists()) {
                LOG.E(LOG_TAG, "sd卡里存在证书：" + path);
                return path;
            }
            // AssetManager.open throws when the asset is absent, so that case reaches the catch
            // block, reports the error and then returns "".
            if (DeviceIdentity.getContext().getAssets().open(getCertFileName()) != null) {
                LOG.E(LOG_TAG, "assets里存在证书：" + getCertFileName());
                return getCertFileName();
            }
        } catch (Throwable e) {
            DeviceIdentity.getCallback().onError(new Exception("Identity-MiitCert-getCertFilePath", e));
        }
        LOG.E(LOG_TAG, "sd卡和assets里都不存在证书");
        return "";
    }

    private void downloadCert(String certPath, final CertCallback callback) {
        // Repeats the OAID check because startDownload can be called without going through
        // requestCertUrl.
        if (!DeviceIdentity.getCallback().isOaidEnabled()) {
            fetchOaid();
            return;
        }

        final String url = certPath;
        Download apkFile = new Download();
        // The target is the same cache path that getCertFilePath checks first.
        apkFile.init(certPath, getCertDir() + getCertFileName(), 0, false, true);
        apkFile.addDownloadListener(new Download.DownloadListener() {
            @Override
            public void onProgress(DOWNLOAD_INFO info) {

            }

            @Override
            public void onError(String message) {
                LOG.E(LOG_TAG, "证书下载失败");
                reportError("证书下载失败: " + message);
            }

            @Override
            public void onFinish() {
                LOG.E(LOG_TAG, "证书下载成功");
                // URL and time are saved only after a finished download, so after a failed
                // download the stored URL still differs and the next request tries again.
                SPHelperTemp.getInstance().setLong(CERT_REQUEST_TIME_KEY, System.currentTimeMillis());

                // 下载地址存储
                SPHelperTemp.getInstance().setString(CERT_DOWNLOAD_URL_KEY, url);

                if (null != callback) {
                    callback.onComplete();
                }
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onCancel() {
            }

        });
        apkFile.start();
    }

    public void reportError(String errorMsg) {
        LOG.E(LOG_TAG, "Sentry上报异常====errorMsg:" + errorMsg);
        // callback回调Sentry上报
        DeviceIdentity.getCallback().onIdReceived(LOG_TAG + errorMsg);
        fetchOaid();
    }

    /**
     * 本地没有oaid时，使用原生方式获取一次oaid
     */
    private void fetchOaid() {
        // Runs the native lookup only when OAIDHelper holds no OAID yet.
        if (!TextUtils.isEmpty(OAIDHelper.getOaid())) {
            return;
        }
        try {
            OaidManager.getOaid(DeviceIdentity.getContext(), new OaidCallback() {
                @Override
                public void onSuccess(String s, String oaid) {
                    LOG.I(LOG_TAG, "使用" + s + "存在oaid=" + oaid);
                    // Only an OAID that passes isValidOaid is stored; a failure is ignored without
                    // any report.
                    if (OAIDHelper.isValidOaid(oaid)) {
                        OAIDHelper.storeOaid(oaid);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                }
            });
        } catch (Exception e) {
            LOG.E(LOG_TAG, "使用原生方式获取oaid存在异常");
        }
    }

    public interface CertCallback {
        /**
         * 带回调的证书下载完成
         */
        void onComplete();
    }

    /**
     * Static entry point that lets the request listener reach the private downloadCert on a given
     * instance.
     */
    public static void startDownload(MiitCertManager manager, String url, CertCallback callback) {
        manager.downloadCert(url, callback);
    }
}
