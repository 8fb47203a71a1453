/*
 * Fetches and stores this app's PEM certificate. A signed POST asks the server for a download URL.
 * A URL that differs from the stored one is downloaded into the external cache "cert" directory,
 * and the URL and request time are then saved through SPHelperTemp. requestIfNotToday limits the
 * chain to one successful request per calendar day, and clearRequestTime lifts that limit.
 * getCertPath prefers the downloaded file over a same-named asset, readCertFile reads whichever
 * path getCertPath returned, and failures are sent to Sentry as warnings.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.util.TimeUtils;

import zalverel.http2.AbstractHttpClient;
import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;
import zalverel.account.BaseLoginTask;
import zalverel.crashreport.SentryReporter;
import zalverel.util.StringUtil;

import io.sentry.SentryLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CertManager {

    public static final String cert_download_url = "cert_download_url";

    public static final String cert_request_time = "cert_request_time";

    public final static String oaid_exception = "oaid_exception";

    /**
     * Evaluated once when the class loads, so the application instance must already exist the
     * first time CertManager is touched.
     */
    public static final String cert_dir = IreaderApplication.getInstance().getExternalCacheDir() + File.separator + "cert" + File.separator;

    /**
     * Chosen from the package name in the static block below. For any package not listed it stays
     * null.
     */
    public static String certFileName;

    static {
        String packageName = IreaderApplication.getInstance().getPackageName();
        if ("com.vellelor.cata.dryd".equals(packageName)) {
            certFileName = "com.vellelor.cata.dryd.pem";
        } else if ("com.syhzx.qbFree".equals(packageName)) {
            certFileName = "com.syhzx.qbFree.pem";
        } else if ("com.vellelor.xincao.lianyue".equals(packageName)) {
            certFileName = "com.vellelor.xincao.lianyue.pem";
        } else if ("com.vellelor.cata.bkyd".equals(packageName)) {
            // This package's file uses a ".cert.pem" suffix, unlike the other branches.
            certFileName = "com.vellelor.cata.bkyd.cert.pem";
        } else if ("com.vellelor.cata.zyts".equals(packageName)) {
            certFileName = "com.vellelor.cata.zyts.pem";
        } else if ("com.vellelor.cata.akmh".equals(packageName)) {
            certFileName = "com.vellelor.cata.akmh.pem";
        }
    }

    public final String TAG = CertManager.class.getSimpleName();

    public CertManager() {

    }

    /**
     * The instance is created when SingletonHolder is first initialised. The constructor is
     * public, so other instances can still be made.
     */
    public static CertManager getInstance() {
        return SingletonHolder.getInstance();
    }

    public static class SingletonHolder {
        public final static CertManager INSTANCE = new CertManager();

        public static CertManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 下载证书
     */
    public void requestCert() {
        //先请求获取下载地址
        fetchDownloadUrl(null);
    }

    /**
     * 获取证书下载地址
     */
    public void fetchDownloadUrl(CertCallback certCallback) {
        // The only request parameter is the package name; BaseLoginTask.signParams is applied to
        // the map before it is posted.
        Map<String, String> map = new HashMap<>();
        map.put("pkg_name", IreaderApplication.getInstance().getPackageName());
        BaseLoginTask.signParams(map);

        AbstractHttpClient mClient = new CacheHttpClient(new HttpEventListener() {
            @Override
            public void onHttpEvent(int event, Object loadData) {
                // String.valueOf turns a null payload into the text "null". JSONObject then
                // rejects that text, and the exception is caught below, so nothing is reported.
                String loadString = String.valueOf(loadData);
                LOG.E(TAG, "\u8bc1\u4e66\u8bf7\u6c42\u4e0b\u8f7d\u5730\u5740\u63a5\u53e3\u7684\u7ed3\u679c\uff1a" + loadString);
                // Event 0 is treated as a failure and event 5 as a response; any other event is
                // ignored.
                switch (event) {
                    case 0:
                        LOG.E(TAG, "\u8bc1\u4e66\u8bf7\u6c42\u4e0b\u8f7d\u5730\u5740\u63a5\u53e3\u8bf7\u6c42\u5931\u8d25");
                        reportFailure("\u79fb\u52a8\u8054\u76df\u5b89\u5168SDK\u8bc1\u4e66-\u83b7\u53d6\u8bc1\u4e66\u63a5\u53e3\u8bf7\u6c42\u5931\u8d25");
                        break;
                    case 5:
                        if (loadString != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(loadString);
                                // A response whose code is not 0 is dropped without a report.
                                if (jsonObject.optInt("code") == 0) {
                                    // If "body" is missing this is null, and the next line throws
                                    // into the catch below.
                                    JSONObject bodyjsojsonObject = jsonObject.optJSONObject("body");
                                    String certUrl = bodyjsojsonObject.optString("pemUrl");
                                    LOG.E(TAG, "\u8bc1\u4e66\u4e0b\u8f7d\u5730\u5740\uff1a" + certUrl);
                                    if (StringUtil.isEmpty(certUrl)) {
                                        reportFailure("\u79fb\u52a8\u8054\u76df\u5b89\u5168SDK\u8bc1\u4e66-\u83b7\u53d6\u8bc1\u4e66\u63a5\u53e3\u83b7\u53d6\u7684\u8bc1\u4e66\u4e0b\u8f7d\u5730\u5740\u4e3a\u7a7a");
                                    } else if (TextUtils.equals(certUrl, SPHelperTemp.getInstance().getString(cert_download_url, ""))) {
                                        SPHelperTemp.getInstance().setLong(cert_request_time, System.currentTimeMillis());
                                        LOG.E(TAG, "\u8bc1\u4e66\u4e0b\u8f7d\u5730\u5740\u548c\u672c\u5730\u5b58\u50a8\u4e0b\u8f7d\u5730\u5740\u76f8\u540c\u65e0\u9700\u4e0b\u8f7d\uff0c\u76f4\u63a5\u4fdd\u5b58\u8bf7\u6c42\u65f6\u95f4");
                                    } else {
                                        // The time and URL are saved only when the download
                                        // finishes. A failed download therefore leaves the old
                                        // timestamp, and a later call on the same day retries.
                                        startDownload(certUrl, certCallback);
                                        LOG.E(TAG, "\u5f00\u59cb\u4e0b\u8f7d\u8bc1\u4e66");
                                    }
                                }
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                        }
                        break;
                }
            }
        });
        LOG.E(TAG, "\u8bc1\u4e66\u8bf7\u6c42\u4e0b\u8f7d\u5730\u5740\uff1a" + URL.appendURLParamNoSign(URL.URL_POSTAL_PEM_URL_GET));
        mClient.post(URL.appendURLParamNoSign(URL.URL_POSTAL_PEM_URL_GET), map);
    }

    /**
     * 开始下载证书
     */
    private void startDownload(String url, CertCallback certCallback) {
        Download download = new Download();
        // The target path is the same cert_dir + certFileName that getCertPath checks first.
        download.init(url, cert_dir + certFileName, 0, false, true);
        download.addDownloadListener(new Download.DownloadListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onProgress(DOWNLOAD_INFO downloadInfo) {
            }

            @Override
            public void onFinish() {
                LOG.E(TAG, "\u8bc1\u4e66\u4e0b\u8f7d\u6210\u529f");
                // The URL is saved only after a successful download. The comparison in
                // fetchDownloadUrl therefore always refers to a file that was completely written.
                SPHelperTemp.getInstance().setLong(cert_request_time, System.currentTimeMillis());
                SPHelperTemp.getInstance().setString(cert_download_url, url);
                if (certCallback != null) {
                    certCallback.onSuccess();
                }
            }

            @Override
            public void onPause() {
            }

            // Errors are reported but certCallback is not called, so callers only ever hear about
            // success; cancel and pause are ignored.
            @Override
            public void onError(String errorMsg) {
                LOG.E(TAG, "\u8bc1\u4e66\u4e0b\u8f7d\u5931\u8d25");
                reportFailure("\u79fb\u52a8\u8054\u76df\u5b89\u5168SDK\u8bc1\u4e66\u4e0b\u8f7d\u5931\u8d25");
            }
        });
        download.start();
    }

    /**
     * 返回证书存储路径
     */
    public String getCertPath() {
        // Returns either an absolute file path or the bare asset name. readCertFile tells the two
        // apart by comparing the path with certFileName.
        try {
            String file = cert_dir + certFileName;
            if (new File(file).exists()) {
                LOG.E(TAG, "sd\u5361\u91cc\u5b58\u5728\u8bc1\u4e66\uff1a" + file);
                return file;
            } else if (IreaderApplication.getInstance().getAssets().open(certFileName) != null) {
                LOG.E(TAG, "assets\u91cc\u5b58\u5728\u8bc1\u4e66\uff1a" + certFileName);
                return certFileName;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        LOG.E(TAG, "sd\u5361\u548cassets\u91cc\u90fd\u4e0d\u5b58\u5728\u8bc1\u4e66");
        return "";
    }

    /**
     * 读取证书内容，失败时返回空串
     */
    public String readCertFile(String filePath) {
        // If getCertPath returned "", that empty path goes to FileInputStream, which throws, so
        // the result is "".
        String str = "";
        try {
            InputStream inputStream = null;
            // Only a path exactly equal to certFileName is read from assets; every other path is
            // opened as a file.
            if (TextUtils.equals(filePath, certFileName)) {
                LOG.E(TAG, "\u89e3\u6790assets\u76ee\u5f55\u91cc\u7684\u8bc1\u4e66");
                inputStream = IreaderApplication.getInstance().getAssets().open(filePath);
            } else {
                LOG.E(TAG, "\u89e3\u6790sd\u5361\u91cc\u7684\u8bc1\u4e66");
                inputStream = new FileInputStream(filePath);
            }
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line = "";
                // readLine strips line terminators and '\n' is added back after each line. Content
                // therefore always ends with '\n', and any line breaks come out as '\n'. An empty
                // file returns "", the same as a failure.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                str = sb.toString();
                //关闭流
                inputStream.close();
                return str;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        LOG.E(TAG, "\u89e3\u6790assets\u76ee\u5f55\u91cc\u7684\u8bc1\u4e66\u5931\u8d25");
        return "";
    }

    public void requestIfNotToday() {
        // A default of 0 means no request was ever stored. That time is not today, so the request
        // goes ahead.
        long certRequestTime = SPHelperTemp.getInstance().getLong(cert_request_time, 0);
        // The time is stored only after a download finishes or the URL is unchanged. After any
        // failure, a later call on the same day still sends a request.
        boolean requested = TimeUtils.isSameDate(certRequestTime, System.currentTimeMillis());
        LOG.E(TAG, "\u5f53\u5929\u662f\u5426\u8bf7\u6c42\u8fc7\u4e0b\u8f7d\u5730\u5740\u63a5\u53e3\uff1a" + (requested ? "\u8bf7\u6c42\u8fc7" : "\u672a\u8bf7\u6c42\u8fc7"));

        //如果不是当天就进行请求
        if (!requested) {
            requestCert();
        }
    }

    public void reportFailure(String message) {
        reportError(message, "");
    }

    public void reportError(String errorMsg, String logCatErrStr) {
        LOG.E(TAG, "Sentry\u4e0a\u62a5\u5f02\u5e38====errorMsg:" + errorMsg + "==logger:" + logCatErrStr);
        // The Sentry message has the form "oaid_exception, msg: <errorMsg>, logger:
        // <logCatErrStr>" and is sent at WARNING level.
        SentryReporter.captureMessage(oaid_exception + ", msg: " + errorMsg + ", logger: " + logCatErrStr, SentryLevel.WARNING);

    }

    public void clearRequestTime() {
        LOG.E(TAG, "\u6e05\u9664\u5f53\u5929\u8bf7\u6c42\u7684\u65f6\u95f4\u6233");
        // Setting the time to 0 makes the next requestIfNotToday call fetch again, even on the
        // same day.
        SPHelperTemp.getInstance().setLong(cert_request_time, 0);
    }

    /**
     * 证书下载
     * 1.请求获取证书下载接口，拿到下载地址
     * 2.请求证书
     */
    public interface CertCallback {
        /**
         * Called only from the download's onFinish. An unchanged URL or any failure never triggers
         * it.
         */
        void onSuccess();
    }
}
