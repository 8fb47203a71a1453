package zalverel.report;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.report.report.ReportField;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import zalverel.task.TaskExecutor;

/**
 * Sends error reports to the log server: the report's collector (ReportField.mCollector) gathers
 * the parameters and packs the log files, and both go up in one multipart request.
 */
public class ReportSender {

    public static final String TAG = "ReportSender";
    public static final String PATH_REPORT = "log_agent/rlog";

    private static OkHttpClient client;

    /** The log server, ending in a slash. */
    public static String getBaseUrl() {
        String base = URL.URL_LOG_BASE;
        return base.endsWith("/") ? base : base + "/";
    }

    public static String getUrlDomain() {
        return getBaseUrl();
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).build();
        }
        return client;
    }

    /** Builds the report of the field from params and uploads it in the background. */
    public static void send(final ReportField field, Map<String, String> params) {
        final Map<String, String> copy = new HashMap<String, String>();
        if (params != null) {
            copy.putAll(params);
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                upload(field, copy);
            }
        });
    }

    public static void report(ReportField field, Map<String, String> params) {
        send(field, params);
    }

    private static void upload(ReportField field, Map<String, String> params) {
        try {
            ReportBase report = field.getCollector().getConstructor(ReportField.class, Map.class)
                    .newInstance(field, params);
            Map<String, String> fields = report.buildReport();
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            body.addFormDataPart("type", field.mName);
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    body.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
            String archive = report.getArchivePath();
            File file = archive == null ? null : new File(archive);
            if (file != null && file.exists()) {
                body.addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
            Request request = new Request.Builder().url(getBaseUrl() + PATH_REPORT).post(body.build()).build();
            Response response = client().newCall(request).execute();
            try {
                if (response.isSuccessful() && file != null) {
                    file.delete();
                }
                LOG.I(TAG, field.mName + " report: " + response.code());
            } finally {
                response.close();
            }
        } catch (Exception e) {
            LOG.e(TAG, e);
        }
    }
}
