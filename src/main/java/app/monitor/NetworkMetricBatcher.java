/*
 * Collects per-request network records for a chosen set of hosts into one JSON payload and posts
 * it, gzip-compressed, once enough have built up. recordLog parses each JSON record and skips it
 * unless batching is enabled and its host is listed. On first use it creates the payload with
 * device and user fields, then appends a tab-separated line under the http or https section, keyed
 * by host. flush posts the payload with an MD5 sign over its text and the key, then drops all
 * batch state so the next record starts a new payload. Both methods synchronize on the class to
 * guard the shared static fields.
 */
package app.monitor;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.report.ReportSender;

import app.util2.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class NetworkMetricBatcher {

    public static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";
    /**
     * Only records whose host is in this list are kept; an empty list turns recording off.
     */
    public static List<String> hosts = new ArrayList<>();
    public static boolean enabled = false;
    /**
     * Number of lines added to the current payload since it was created.
     */
    public static int count = 0;
    /**
     * Start of the current batch, set when a payload is created and again on flush.
     */
    public static long lastFlushTime = 0;

    public static final int FLUSH_COUNT_MIN = 5;
    public static final int FLUSH_COUNT = 30;
    public static final int FLUSH_INTERVAL_MS = 10*60*1000; //10分钟

    /**
     * Null between batches; httpLogs and httpsLogs point into its "logs" object.
     */
    public static JSONObject payload;
    public static JSONObject httpLogs;
    public static JSONObject httpsLogs;

    public static synchronized void recordLog(String log) {
        try {
            // Nothing is recorded unless enabled is true and hosts holds at least one entry.
            if (!enabled || hosts==null || hosts.size() <= 0) return;
            if (TextUtils.isEmpty(log)) {
                return;
            }
            // A record that is not valid JSON throws here and is dropped by the catch below.
            JSONObject requestObj = new JSONObject(log);
            String schema = requestObj.optString("scheme");
            String host = requestObj.optString("host");
            if(TextUtils.isEmpty(host) || !hosts.contains(host)) {
                return;
            }
            //1.创建init
            if(payload==null) {
                lastFlushTime = System.currentTimeMillis();
                payload = new JSONObject();
                payload.put("p2", Device.P2);
                payload.put("p3", Device.APP_UPDATE_VERSION);
                payload.put("usr", Account.getInstance().getUserName());
                payload.put("p16",DeviceInfor.urlEncode(DeviceInfor.mModelNumber));
                JSONObject logs = new JSONObject();
                payload.put("logs", logs);
                httpLogs = new JSONObject();
                httpsLogs = new JSONObject();
                logs.put("http", httpLogs);
                logs.put("https", httpsLogs);
                count = 0;
            }
            //2. add to log
            if (!TextUtils.isEmpty(schema)) {
                StringBuffer sb = new StringBuffer();
                // Line layout: the current time in milliseconds, the network class code and the
                // record's data field, separated by tabs.
                sb.append(System.currentTimeMillis()+"\t");
                sb.append(NetworkUtil.getNetworkClassCode(APP.getAppContext())+"\t");
                sb.append(requestObj.optString("data"));

                JSONObject dstObj = null;
                // Any scheme other than https, compared without regard to case, goes to the http
                // section.
                if (schema.equalsIgnoreCase("https")) {
                    dstObj = httpsLogs;
                } else {
                    dstObj = httpLogs;
                }

                if (null != dstObj) {
                    String oldVal = dstObj.optString(host);
                    if (TextUtils.isEmpty(oldVal)) {
                        dstObj.put(host, sb.toString());
                    } else {
                        dstObj.remove(host);
                        // Several records for one host are kept as one string, with a newline
                        // between lines.
                        dstObj.put(host, oldVal + "\n" + sb.toString());
                    }
                    count++;
                }
            }

            // Read as (batch older than ten minutes && count > 5) || count >= 30. For example, 30
            // lines flush at once, while after ten minutes 6 lines are enough. The check only runs
            // when a record arrives.
            if(System.currentTimeMillis() - lastFlushTime > FLUSH_INTERVAL_MS && count > FLUSH_COUNT_MIN || count >= FLUSH_COUNT) {
                flush();
            }

        } catch (Throwable e) {
        }
    }

    public static synchronized void flush() {
        if(payload==null) return;
        HttpChannel httpChannel = new HttpChannel();
        // One attempt only, and the empty listener ignores the result; the batch is cleared right
        // after the post is issued, without waiting for its outcome.
        httpChannel.setMaxRetries(0);
        httpChannel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int i, Object o) {
            }
        });
        byte[] data = gzip(payload.toString());
        // The sign is the MD5 of the uncompressed payload text followed by SIGN_KEY.
        httpChannel.postBytes(ReportSender.getBaseUrl()+"log_agent/network_metric?sign="+MD5.getMD5(payload.toString()+SIGN_KEY), data);
        lastFlushTime = System.currentTimeMillis();
        payload = null;
        httpLogs = null;
        httpsLogs = null;
        count = 0;
    }

    public static byte[] gzip(String str) {
        // Returns null for an empty string or on an I/O error.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes());
            gzip.close();
            byte[] data = out.toByteArray();
            out.flush();
            out.close();
            return data;
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        } catch (IOException e) {
            LOG.e(e);
        }
        return null;
    }

}
