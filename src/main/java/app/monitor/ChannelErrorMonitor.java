/*
 * Keeps the monitor's upload settings and builds the uploaders that send monitor logs and HTTP
 * channel error logs. Timeout, enable flag, size limit and upload URL are stored in SPHelper
 * preferences. Size and URL are also cached in static fields, which are filled on first read and
 * replaced by their setters. Each factory ties a MonitorUploader to a log directory, a target URL
 * and a LogTopics topic, attaches a listener that acts around the upload, and finishes by loading
 * a Bundle of options. uploadMonitorLogs runs the monitor-log path on its own thread and can read
 * a config text first.
 */
package app.monitor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.upload.LogTopics;
import zalverel.network3.NetworkErrorUploader;

import java.io.FileInputStream;
import java.io.InputStream;

public class ChannelErrorMonitor {

    public static final String INNER_CONFIG_FILE = "inner_monitor_config.txt";
    /**
     * 100 * 1024 = 102400, which getMaxSize uses when no size has been stored.
     */
    public static final int DEFAULT_MAX_SIZE = 100 * 1024;
    public static final int DEFAULT_FLAG = 0;
    @SuppressLint("SdCardPath") public static final String CONFIG_PATH = "/sdcard/monitor.conf";
    public static final String THREAD_NAME = "Thread_MonitorUpload";
    public static final String TIMEOUT_KEY = "mt_channel_err_timeout";
    public static final String UPLOAD_ENABLE_KEY = "mt_channel_err_upload_enable";
    public static final String MAX_SIZE_KEY = "mt_channel_err_maxsize";
    /**
     * Cache of the stored size; 0 means it has not been loaded yet, so getMaxSize reads the
     * preference.
     */
    public static int maxSize;
    public static final String UPLOAD_URL_KEY = "mt_channel_err_upload_url";
    /**
     * Cache of the stored URL; null or empty means getUploadUrl must read the preference.
     */
    public static String uploadUrl;
    public static final String EMPTY = "";
    public static final String DEFAULT_URL = URL.URL_LOG_AGENT;
    public static final int MODE_ONE = 1;
    public static final int MODE_THREE = 3;
    public static final int MAX_FILES = 2;

    /**
     * Applies the interval to HttpErrLogWriter at once and stores it so getTimeout can return it
     * later.
     */
    public static void setTimeout(long timeout) {
        HttpErrLogWriter.setUploadInterval(timeout);
        SPHelper.getInstance().setLong(TIMEOUT_KEY, timeout);
    }

    public static long getTimeout() {
        // Returns 0 when no timeout has been stored.
        return SPHelper.getInstance().getLong(TIMEOUT_KEY, 0);
    }

    public static void setUploadEnabled(boolean enabled) {
        SPHelper.getInstance().setBoolean(UPLOAD_ENABLE_KEY, enabled);
    }

    public static boolean isUploadEnabled() {
        // Upload stays off until setUploadEnabled(true) has been stored.
        return SPHelper.getInstance().getBoolean(UPLOAD_ENABLE_KEY, false);
    }

    /**
     * Values of zero or less are ignored, so neither the cache nor the stored value can be set to
     * a non-positive size.
     */
    public static void setMaxSize(int maxSize) {
        if (maxSize > 0) {
            ChannelErrorMonitor.maxSize = maxSize;
            SPHelper.getInstance().setInt(MAX_SIZE_KEY, maxSize);
        }
    }

    public static int getMaxSize() {
        // Example: on the first call the cache is 0, so the preference is read, giving 102400 if
        // nothing was saved. Later calls return the cached value without touching preferences.
        if (maxSize <= 0) {
            maxSize = SPHelper.getInstance().getInt(MAX_SIZE_KEY, DEFAULT_MAX_SIZE);
        }
        return maxSize;
    }

    /**
     * An empty or null URL is ignored, and the previous value stays in effect.
     */
    public static void setUploadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            ChannelErrorMonitor.uploadUrl = url;
            SPHelper.getInstance().setString(UPLOAD_URL_KEY, url);
        }
    }

    public static String getUploadUrl() {
        // Falls back to DEFAULT_URL when nothing was stored; the result is cached for later calls.
        if (TextUtils.isEmpty(uploadUrl)) {
            uploadUrl = SPHelper.getInstance().getString(UPLOAD_URL_KEY, DEFAULT_URL);
        }
        return uploadUrl;
    }

    /**
     * Any failure while building is logged and swallowed. Callers may get null, or an uploader
     * whose listener or options were not yet applied.
     */
    public static final MonitorUploader createHttpChannelErrUploader() {
        MonitorUploader uploader = null;
        try {
            uploader = new MonitorUploader(PATH.getMonitorHttpChannelErrLogPath() , EMPTY, getUploadUrl(), LogTopics.networkingException);
            uploader.setListener(new MonitorUploader.UploadListener() {
                @Override
                public void onUploadStart(MonitorUploader uploader) {
                }
                @Override
                public void onUploadFinished(MonitorUploader uploader, boolean isSuccess) {
                    // The log directory is emptied only after a successful upload; on failure the
                    // files stay for the next attempt.
                    if (isSuccess) {
                        FILE.deleteFilesInDirectory(PATH.getMonitorHttpChannelErrLogPath());
                    }
                }
            });
            Bundle bundle = buildDefaultBundle();
            uploader.loadFromBundle(bundle);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return uploader;
    }

    public static final MonitorUploader createMonitorLogUploader(String metaData) {
        MonitorUploader uploader = new MonitorUploader(PATH.getMonitorLogPath(), EMPTY, URL.URL_LOG_AGENT, LogTopics.userFeedback);
        uploader.setListener(new MonitorUploader.UploadListener() {
            // The writer is fetched once, when the listener is created, and reused in both
            // callbacks; a null writer skips both steps.
            public MonitorLogWriter logWriter = APP.getMonitorQueueHandler();
            @Override
            public void onUploadStart(MonitorUploader uploader) {
                if (null != logWriter) {
                    // Flushing before the upload writes queued entries to disk so they are part of
                    // the upload.
                    logWriter.flush();
                }
            }

            @Override
            public void onUploadFinished(MonitorUploader uploader, boolean isSuccess) {
                if (null != logWriter) {
                    // Released after every upload, whether it succeeded or not.
                    logWriter.release();
                }
            }
        });
        Bundle bundle = createMetaBundle(metaData);
        uploader.loadFromBundle(bundle);
        return uploader;
    }

    /**
     * Options for the monitor-log upload: the metadata string, compression, encryption and a cap
     * of MAX_FILES (2) files, with no size limit entry.
     */
    public static final Bundle createMetaBundle(String metaData) {
        Bundle bundle = new Bundle();
        bundle.putString("metaData", metaData);
        bundle.putBoolean("compress", true);
        bundle.putBoolean("encrypt", true);
        bundle.putInt("maxFiles", MAX_FILES);
        return bundle;
    }

    /**
     * Options for the HTTP channel error upload: compression, encryption, up to MODE_THREE (3)
     * files and the size limit from getMaxSize.
     */
    public static final Bundle buildDefaultBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("compress", true);
        bundle.putBoolean("encrypt", true);
        bundle.putInt("maxFiles", MODE_THREE);
        bundle.putInt("maxSize", ChannelErrorMonitor.getMaxSize());
        return bundle;
    }

    public static final void uploadMonitorLogs(final boolean loadConfig) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MonitorUploader uploader = null;
                try {
                    InputStream inputStream;
                    // When loadConfig is false, the configuration loaded earlier is kept and only
                    // the upload runs.
                    if (loadConfig) {
                        // An external config file takes precedence over the bundled one
                        if (FILE.isExist(CONFIG_PATH)) {
                            inputStream = new FileInputStream(CONFIG_PATH);
                        } else {
                            inputStream = APP.getAppContext().getAssets().open(INNER_CONFIG_FILE);
                        }
                        new MonitorConfigLoader().loadConfig(Util.readString(inputStream));
                    }
                    // The metadata is a small JSON object carrying the account user name as
                    // user_id.
                    uploader = createMonitorLogUploader("{\"user_id\":\"" + Account.getInstance().getUserName() + "\"}");
                    uploader.upload();
                } catch (Exception e) {
                    // If the failure happened before the uploader was built, the error is reported
                    // with an empty URL.
                    String url = uploader != null ? uploader.getUploadUrl() : "";
                    NetworkErrorUploader.getInstance().reportNetworkError(url, e, 0);
                }
            }
        });
        // The named thread lets the upload work be told apart from other threads.
        thread.setName(THREAD_NAME);
        thread.start();
    }
}
