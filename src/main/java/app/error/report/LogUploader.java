/*
 * Uploads a report's zip archive together with descriptive fields to a log endpoint and reports
 * the outcome through an optional callback. uploadLog reads the archive named by the ReportBase
 * into memory and builds a key=value header ending in an MD5 of the zip. packMessage then joins
 * header and zip into one length-prefixed body, and uploadZip sends it. Success needs HTTP 200
 * plus a JSON "code" of 0; only then is the archive deleted and onSuccess called, and every other
 * outcome, including IO and JSON exceptions, calls onFailure when a callback is set.
 */
package app.error.report;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;

import zalverel.report.ReportSender;
import zalverel.report.ReportBase;
import app.upload.LogTopics;
import zalverel.upload.HttpResponse;
import zalverel.upload.HttpSender;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader implements ErrorReportHandler {

    /**
     * Set by uploadLog before the archive is read; deleteZipFile deletes whatever file this holds.
     */
    public File zipFile;
    /**
     * May be null; every outcome path checks it before calling.
     */
    public UploadCallback callback;

    public LogUploader() {

    }

    /**
     * Values are appended as-is with no encoding, and a key absent from params appends the text
     * null because StringBuilder prints a null String that way.
     */
    private byte[] buildRequestBody(Map<String, String> params, byte[] zipBytes) throws IOException {
        StringBuilder messageStringBuilder = new StringBuilder();
        messageStringBuilder.append("topic")
                .append("=")
                .append(LogTopics.failed)
                .append("&").append("user_id")
                .append("=")
                .append(params.get("user_id"))
                .append("&").append("model_number")
                .append("=")
                .append(params.get("model_number"))
                .append("&").append("android_release")
                .append("=").append(params.get("android_release"))
                .append("&").append("device_id")
                .append("=").append(params.get("device_id"))
                .append("&").append("app_version")
                .append("=").append(params.get("app_version"))
                .append("&").append("network")
                .append("=").append(params.get("network"))
                .append("&").append("channel_id")
                .append("=").append(params.get("channel_id"))
                .append("&").append("app_platform")
                .append("=").append(params.get("app_platform"))
                .append("&").append("scene")
                .append("=").append(params.get("scene"))
                .append("&").append("scene_reason")
                .append("=").append(params.get("scene_reason"))
                .append("&").append("book_id")
                .append("=").append(params.get("book_id"))
                .append("&").append("ts")
                .append("=").append(params.get("ts"));

        // Optional field, written only when present, so it never appears as the text null.
        String sceneReasonCode = params.get("scene_reason_code");
        if (sceneReasonCode != null) {
            messageStringBuilder.append("&").append("scene_reason_code")
                    .append("=").append(sceneReasonCode);
        }

        // The digest covers only the zip bytes, not the header text built above.
        messageStringBuilder.append("&").append("messageMD5")
                .append("=").append(MD5.getMD5(zipBytes));
        return packMessage(messageStringBuilder.toString(), zipBytes);
    }

    /**
     * Loads the whole file into memory in 4096-byte chunks until read returns -1 at end of file;
     * an empty file yields an empty array.
     */
    private byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        byte[] bytes = new byte[4096];
        int count = 0;
        while ((count = bufferedInputStream.read(bytes, 0, 4096)) > 0) {
            byteArrayOutputStream.write(bytes, 0, count);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * The body from packMessage always holds at least two 4-byte length prefixes, so in practice
     * the network check decides this early failure.
     */
    private void uploadZip(byte[] requestBody) throws IOException, JSONException {
        if (requestBody == null || requestBody.length <= 0 || Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        HttpSender httpSender = new HttpSender(1);
        httpSender.setBody(requestBody);
        String requestUrl = ReportSender.getBaseUrl() + "log_agent/pflog";
        HttpResponse httpResponse = httpSender.request(requestUrl);
        // A null response and any status other than 200 take the same toast-and-failure path.
        if (httpResponse != null && httpResponse.statusCode == HttpURLConnection.HTTP_OK) {
            String responseBody = httpResponse.content;
            // A body that is not valid JSON throws JSONException here, which uploadLog catches and
            // turns into onFailure.
            JSONObject jsonObject = new JSONObject(responseBody);
            // optInt defaults to -1, so a response without "code" counts as a failure.
            if (jsonObject.optInt("code", -1) == 0) {
                LOG.d("uploadZipFile success");
                // Deletion happens only on this path, so every failed upload leaves the archive on
                // disk.
                deleteZipFile();
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                APP.showToast(APP.getString(R.string.report_upload_fail));
                LOG.e("uploadZipFile fail because of return code is not zero");
                if (callback != null) {
                    callback.onFailure();
                }
            }
        } else {
            APP.showToast(APP.getString(R.string.report_upload_fail));
            LOG.e("uploadZipFile fail because of HTTP code is not 200");
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Layout is a 4-byte big-endian header length, the header bytes, a 4-byte zip length, then the
     * zip; a 100-byte header and a 2000-byte zip give 4+100+4+2000 = 2108 bytes.
     */
    private byte[] packMessage(String beta, byte[] zip) throws IOException {
        // getBytes uses the platform default charset, and the prefix counts these bytes, not
        // characters.
        byte[] tmp = beta.getBytes();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(intToBytes(tmp.length));
        byteArrayOutputStream.write(tmp);
        byteArrayOutputStream.write(intToBytes(zip.length));
        byteArrayOutputStream.write(zip);
        return byteArrayOutputStream.toByteArray();
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    public void uploadLog(ReportBase reportBase) {
        // This call is outside the try, so anything it throws reaches the caller without
        // onFailure.
        Map<String, String> params = reportBase.buildReport();
        try {
            // Assigned before reading so a later deleteZipFile targets this archive.
            zipFile = new File(reportBase.getArchivePath());
            byte[] zipBytes = readFile(zipFile);
            byte[] requestBody = buildRequestBody(params, zipBytes);
            uploadZip(requestBody);
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailure();
            }
            LOG.E("log", e.getMessage());
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure();
            }
            LOG.E("log", e.getMessage());
        }
    }

    @Override
    public void handle(ReportBase scene) {
        uploadLog(scene);
    }

    public void deleteZipFile() {
        if (zipFile != null) {
            zipFile.delete();
        }
    }

    /**
     * Big-endian order: 2108 is 0x0000083C and becomes {0x00, 0x00, 0x08, 0x3C}.
     */
    private byte[] intToBytes(int value) {
        byte[] result = new byte[4];

        result[0] = (byte) (value >>> 24);
        result[1] = (byte) (value >>> 16);
        result[2] = (byte) (value >>> 8);
        result[3] = (byte) value;

        return result;
    }

    /**
     * Exactly one of these is called per uploadLog run when a callback is set.
     */
    public interface UploadCallback {
        void onFailure();

        void onSuccess();
    }
}
