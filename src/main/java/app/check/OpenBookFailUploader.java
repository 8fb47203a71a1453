/*
 * Uploads open-book failure parameters as a signed form post, from one background thread. A single
 * instance, created through the holder class, starts a HandlerThread and binds a Handler to it.
 * post queues each upload on that thread. doUpload wraps the params and the accumulated error log
 * in a JSON event, adds public device and user fields, signs the form and checks the reply.
 * errorLog is shared state: appendError and clearErrorLog change it on the UI thread, and
 * buildFailPayload reads it on the upload thread.
 */
package app.check;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.report.ReportSender;
import zalverel.upload.HttpResponse;
import zalverel.upload.ClientDataUtil;
import zalverel.upload.HttpSender;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenBookFailUploader {

    /**
     * Started in the constructor; every upload runs on this one thread, so uploads execute one at
     * a time in posting order.
     */
    public HandlerThread uploadThread = new HandlerThread("OpenBookSlientUploader", Process.THREAD_PRIORITY_BACKGROUND);
    public Handler uploadHandler;
    /**
     * Written only by runnables on the UI thread and read on the upload thread by
     * buildFailPayload; null means nothing has been recorded since the last upload.
     */
    public StringBuilder errorLog;

    public static OpenBookFailUploader getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The JVM creates INSTANCE when Holder is first initialized, normally through getInstance, so
     * the thread is started lazily and only once.
     */
    public static class Holder {
        public static final OpenBookFailUploader INSTANCE = new OpenBookFailUploader();
    }

    public OpenBookFailUploader() {
        // The thread is registered with the crash handler before start; start must come before
        // getLooper, which returns null for a thread that is not yet alive.
        CrashHandler.getInstance().wrapIgnoreThread(uploadThread);
        uploadThread.start();
        uploadHandler = new Handler(uploadThread.getLooper());
    }

    public void post(final Map<String, String> params) {
        uploadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Network state is checked when the task runs on the upload thread, not when it is
                // posted; null params are dropped without logging.
                if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE || params == null) {
                    return;
                }
                doUpload(params);
            }
        });
    }

    private void doUpload(Map<String, String> mapParams) {
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            return;
        }

        try {
            JSONObject paramsData = new JSONObject(mapParams);
            String postData = buildFailPayload(paramsData);
            HttpSender httpSender = new HttpSender(1);
            ArrayMap<String, String> formParams = new ArrayMap<>();
            formParams.put("data", postData);
            formParams.put("public_params", buildPublicParams());
            formParams.put("topic", "android.ireader.failed.slient");
            formParams.put("sign_type", "MD5");
            // The sign is computed after data, public_params, topic and sign_type are put, so it
            // covers those fields; sign itself is added last.
            formParams.put("sign", ClientDataUtil.signParams(formParams, "topic"));
            httpSender.setFormParams(formParams);
            final String url = ReportSender.getUrlDomain() + "log_agent/rlog";
            HttpResponse response = httpSender.request(url);
            // Success needs both HTTP 200 and a JSON body whose code is 0; a missing code defaults
            // to -1 and counts as a failure.
            if (response != null && response.code == HttpURLConnection.HTTP_OK) {
                JSONObject responseData = new JSONObject(response.body);
                int code = responseData.optInt("code", -1);
                if (code == 0) {
                    LOG.d("OpenBookSlientUploader : upload success");
                } else {
                    LOG.e("OpenBookSlientUploader : upload fail because of return code is not zero");
                }
            } else {
                LOG.e("OpenBookSlientUploader : upload fail because of HTTP code is not 200");
            }
        } catch (IOException e) {
            LOG.e("OpenBookSlientUploader : upload fail because of IOException");
        } catch (JSONException e) {
            LOG.e("OpenBookSlientUploader : upload fail because of JSONException");
        } catch (NullPointerException e) {
            LOG.e("OpenBookSlientUploader : upload fail because of NullPointerException");
        } catch (Exception e) {
            LOG.e("OpenBookSlientUploader : upload fail because of Exception");
        }
    }

    private String buildPublicParams() {
        try {
            JSONObject publicParams = new JSONObject();
            publicParams.put("user_id", Account.getInstance().getUserName());
            publicParams.put("device_id", ClientDataUtil.getUtdid(APP.getAppContext()));
            publicParams.put("app_version", Device.APP_UPDATE_VERSION);
            publicParams.put("network", "" + DeviceInfor.getNetAndApnType(APP.getAppContext()));
            publicParams.put("channel_id", Device.CHANNEL_ID);
            publicParams.put("app_platform", Device.APP_PLATFORM);
            publicParams.put("model_number", "" + DeviceInfor.mModelNumber);
            publicParams.put("android_release", "" + Build.VERSION.RELEASE);
            publicParams.put("ts", "" + System.currentTimeMillis());
            return publicParams.toString();
        } catch (JSONException e) {
            LOG.e("OpenBookSlientUploader : buildPublicParams fail::", e);
            return "";
        }
    }

    private String buildFailPayload(JSONObject paramsData) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("data", paramsData);
        // Result shape: {event_id, params:{data:<params>, error_record:<log or empty>,
        // p26:<SDK_INT>}}. The log is read here, but its reset is queued to the UI thread, so
        // errorLog stays set until that runnable runs.
        String error = "";
        if (errorLog != null) {
            error = errorLog.toString();
            clearErrorLog();
        }
        data.put("error_record", error);
        data.put("p26", Build.VERSION.SDK_INT);
        JSONObject req = new JSONObject();
        req.put("event_id", "android.ireader.openbook.fail");
        req.put("params", data);
        return req.toString();
    }

    public void clearErrorLog() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorLog = null;
            }
        });
    }

    public void appendError(final String error) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: appending "a" then "b" yields "a, time=T1)\r\n## b, time=T2)", with
                // each time formatted as yyyyMMdd HH:mm:ss SSS.
                if (errorLog == null) {
                    errorLog = new StringBuilder();
                } else {
                    errorLog.append("\r\n## ");
                }
                errorLog.append(error);
                errorLog.append(", time=");
                errorLog.append(Util.getTimeFormatStr(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS"));
                errorLog.append(")");
            }
        });
    }
}
