package app.evrovia;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.networkDiagnose.item.HttpDiagnoseResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one test URL on a worker thread and reports the response body and the time the
 * request took.
 */
public class HttpDiagnoser extends DiagnoseCallbacks<HttpDiagnoseResult> {

    public static final int TIMEOUT = 15000;

    public HttpDiagnoser(DiagnoseCallback<HttpDiagnoseResult> callback, String url) {
        super(callback, url);
    }

    @Override
    public void run() {
        new Thread("HttpDiagnoser") {
            @Override
            public void run() {
                request();
                notifyEnd();
            }
        }.start();
    }

    private void request() {
        if (cancelled) {
            return;
        }
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                notifyError(new DiagnoseException("HTTP " + code, System.currentTimeMillis() - start));
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            HttpDiagnoseResult result = new HttpDiagnoseResult();
            result.setResponse(out.toString("UTF-8"));
            result.setTime(System.currentTimeMillis() - start);
            notifySuccess(result);
        } catch (Exception e) {
            notifyError(new DiagnoseException("网络请求失败: " + target, System.currentTimeMillis() - start));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
