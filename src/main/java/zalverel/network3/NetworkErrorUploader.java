/*
 * Singleton that turns network failures into JSON error reports and posts them as signed form
 * uploads to a log endpoint. reportNetworkError builds a report from a URL plus an exception or
 * response code and uploads it on the calling thread. reportHttpError takes a JSON string and
 * handles it on a background HandlerThread. There it drops the report when offline, when the
 * "httpErrorSwitch" preference is off, or when the same host, path and type was reported within
 * two minutes. It then adds DNS info and, for most types, ping output. uploadLog wraps the report
 * in an event payload with public parameters, signs the form, posts it, and logs the outcome.
 */
package zalverel.network3;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.report.ReportSender;
import zalverel.upload.HttpResponse;
import zalverel.upload.ClientDataUtil;
import zalverel.upload.HttpSender;
import app.util2.NetworkUtil;
import app.util2.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkErrorUploader {
    /**
     * dns1, dns2 and localDnsInfo are overwritten on every addLocalDnsInfo call and hold only the
     * latest values.
     */
    public String dns2;
    public String dns1;
    public String localDnsInfo;
    public String reservedInfo;
    public String appLabel;

    public NetworkErrorUploader() {
        // Field initializers run before this body, so workerThread already exists here. getLooper
        // after start() blocks until the looper is ready, which is why the handler is created
        // last.
        CrashHandler.getInstance().wrapIgnoreThread(workerThread);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation happen once.
     */
    public static class InstanceHolder {
        public static final NetworkErrorUploader INSTANCE = new NetworkErrorUploader();
    }

    public static NetworkErrorUploader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void reportNetworkError(final String apiUrl, Throwable e, final int resCode) {
        if (StringUtils.isBlank(apiUrl))
            return;
        try {
            JSONObject des = new JSONObject();
            if (e != null) {
                // An exception gives type 999 with its stack trace; a non-zero response code gives
                // type 4. With neither, only host and api are sent.
                des.put("type", 999);
                des.put("more", "Monitor log net error");
                putStackTrace(e, des);
            } else if (resCode != 0) {
                des.put("type", 4);
                des.put("code", resCode);
            }
            // The path excludes the query string. A malformed URL throws, is caught below, and
            // nothing is uploaded.
            URL url = new URL(apiUrl);
            String host = url.getHost();
            String api = url.getPath();
            des.put("host", host);
            des.put("api", api);
            uploadException(des);
        } catch (Throwable ex) {
            LOG.e(ex);
        }
    }

    public void reportHttpError(final String localErrorInfo) {
        if (StringUtils.isNullString(localErrorInfo)) {
            return;
        }
        // The switch defaults to true, so reports are sent unless the preference explicitly
        // disables them.
        if (!SPHelper.getInstance().getBoolean("httpErrorSwitch", true)) {
            return;
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final int networkType = Device.getNetType();
                    if (networkType == DeviceInfor.NET_TYPE_NONE) {
                        // network error, ignore
                        return;
                    }
                    final JSONObject localError = new JSONObject(localErrorInfo);
                    final int errorType = localError.optInt("type", -1);
                    final String host = localError.optString("host", null);
                    if (StringUtils.isNullString(host)) {
                        return;
                    }
                    final String api = localError.optString("api", "");
                    // The dedup key joins host, path and type; for example, host "h", api "/p" and
                    // type 4 give "h/p_4". A repeat within 120000 ms of the last recorded time is
                    // skipped.
                    if (lastReportTimes.containsKey(host + api + "_" + errorType)) {
                        long lastReportTime = lastReportTimes.get(host + api + "_" + errorType);
                        long now = System.currentTimeMillis();
                        if (now - lastReportTime < dedupIntervalMs) {
                            LOG.d("skip.." + host + api + "_" + errorType);
                            return;
                        }
                    }
                    addLocalDnsInfo(localError);
                    // Types 2 and 5 are uploaded without the ping step. Every other type gets ping
                    // output, which blocks this worker thread while the ping runs.
                    if (errorType != 2 && errorType != 5) {
                        if (errorType == 998 || errorType == 999) {
                            try {
                                String more = localError.optString("more");
                                // Socket-closed errors of type 998 or 999 are dropped before any
                                // time is recorded, so they never start a dedup window.
                                if (!StringUtils.isNullString(more) && more.contains("Socket closed"))
                                    return;

                            } catch (Throwable th) {
                                LOG.e(th);
                            }
                        }
                        addPingInfo(localError);
                        uploadException(localError);
                        // The time is recorded after the upload attempt whether or not it
                        // succeeded, because uploadLog reports failure only through logs.
                        lastReportTimes.put(host + api + "_" + errorType, System.currentTimeMillis());
                    } else {
                        uploadException(localError);
                        lastReportTimes.put(host + api + "_" + errorType, System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
    }

    private void uploadException(JSONObject localError) {
        uploadLog(localError, "ireader.client.exception");
    }

    /**
     * 2 × 60 × 1000 = 120000 ms, the minimum gap between reports sharing one dedup key.
     */
    public static final long dedupIntervalMs = 2 * 60 * 1000;
    /**
     * Read and written only inside the Runnable posted to workerHandler, so all access stays on
     * the one worker thread; entries are never removed.
     */
    public final ArrayMap<String, Long> lastReportTimes = new ArrayMap<>();
    public final HandlerThread workerThread = new HandlerThread("NetworkErrorUploader", Process.THREAD_PRIORITY_BACKGROUND);
    public final Handler workerHandler;

    /**
     * Performs the HTTP request synchronously on whatever thread calls it, and returns early when
     * there is no network.
     */
    public void uploadLog(final JSONObject object, final String topic) {
        final int networkType = Device.getNetType();
        if (networkType == DeviceInfor.NET_TYPE_NONE) {
            return;
        }
        try {
            String data = buildEventPayload(object);
            HttpSender httpSender = new HttpSender(1);
            ArrayMap<String, String> formParams = new ArrayMap<String, String>();
            formParams.put("data", data);
            formParams.put("public_params", buildPublicParams());
            formParams.put("topic", topic);
            formParams.put("sign_type", "MD5");
            // The signature is computed over data, public_params, topic and sign_type. "sign" is
            // added afterwards, so it is not part of its own input.
            String signature = ClientDataUtil.signParams(formParams, "topic");
            formParams.put("sign", signature);
            httpSender.setFormParams(formParams);
            HttpResponse response = httpSender.request(ReportSender.getBaseUrl() + "log_agent/rlog");
            if (response == null || response.statusCode != HttpURLConnection.HTTP_OK) {
                LOG.e("upload fail because of HTTP code is not 200");
                return;
            }
            JSONObject retJSONObject = new JSONObject(response.body);
            // A body without "code" reads as -1 and counts as a failure.
            int code = retJSONObject.optInt("code", -1);
            if (code == 0) {
                LOG.d("upload success");
                return;
            }
            LOG.e("upload fail because of return code is not zero");
        } catch (IOException e) {
            LOG.e("upload fail because of IOException");
        } catch (JSONException e) {
            LOG.e("upload fail because of JSONException");
        } catch (NullPointerException npe) {
            LOG.e("upload fail because of NullPointerException");
        }
    }

    /**
     * On a JSON error this returns an empty string, and the upload still proceeds with empty
     * public parameters.
     */
    private String buildPublicParams() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("user_id", Account.getInstance().getUserName());
            jo.put("device_id", ClientDataUtil.getUtdid(BEvent.getAppContext()));
            jo.put("app_version", Device.APP_UPDATE_VERSION);
            jo.put("network", "" + DeviceInfor.getNetAndApnType(BEvent.getAppContext()));
            jo.put("channel_id", Device.CHANNEL_ID);
            jo.put("app_platform", Device.APP_PLATFORM);
            jo.put("ts", "" + System.currentTimeMillis());
            return jo.toString();
        } catch (JSONException e) {
            LOG.e("buildPublicParams fail::", e);
            return "";
        }
    }

    /**
     * Nests the report under params.data, next to timestamp, user, network type, device model and
     * SDK level, inside an event object with a fixed event_id.
     */
    private String buildEventPayload(JSONObject object) throws JSONException {
        JSONObject paramsObject = new JSONObject();
        paramsObject.put("data", object);
        paramsObject.put("time", System.currentTimeMillis());
        paramsObject.put("p3", Device.getP3());
        paramsObject.put("usr", Account.getInstance().getUserName());
        paramsObject.put("net", Device.getNetType());
        paramsObject.put("p16", Build.MODEL);
        paramsObject.put("p26", Build.VERSION.SDK_INT);
        JSONObject eventObject = new JSONObject();
        eventObject.put("event_id", "android.ireader.http.error");
        eventObject.put("params", paramsObject);
        return eventObject.toString();
    }

    @Deprecated
    public void addLocalDnsInfo(JSONObject des) {
        try {
            dns1 = NetworkUtil.getSystemProperty("dns1");
            dns2 = NetworkUtil.getSystemProperty("dns2");
            localDnsInfo = "dns1:" + dns1 + " ,dns2:" + dns2;
            des.put("localDNS", localDnsInfo);
        } catch (JSONException e) {
            LOG.e("recordLocalNetEnvironmentInfo fail because of JSONException");
        }
    }

    /**
     * Sends four ping packets to the report's host; without a host, "ping" is stored as an empty
     * string.
     */
    private void addPingInfo(JSONObject des) {
        try {
            StringBuilder pingResult = new StringBuilder(500);
            PingHelper ph = new PingHelper(4);
            String host = des.optString("host", null);
            if (!StringUtils.isNullString(host)) {
                pingResult.append("ping HostIP " + host + "...  ");
                pingResult.append(ph.pingHost(host));
            }
            des.put("ping", pingResult.toString());
        } catch (JSONException e) {
            LOG.e("getPingResult fail because of JSONException");
        }
    }

    private void putStackTrace(Throwable throwable, JSONObject des) {
        if (throwable == null) {
            return;
        }
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            Throwable cause = throwable.getCause();
            // Walks the whole cause chain and prints each cause's trace into the same writer.
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            // Closing flushes the PrintWriter before the buffer is read; the finally block closes
            // it again on the exception path.
            printWriter.close();
            String result = stringWriter.toString();
            // Traces of 2000 characters or more are cut to exactly 2000.
            if (result.length() >= 2000) {
                result = result.substring(0, 2000);
            }
            des.put("error_detail", result);
            des.put("error_name", throwable.getClass());
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            FILE.close(printWriter);
        }
    }
}
