/*
 * Sends one HTTP request with HttpURLConnection and returns the status code and the full body as
 * an HttpResponse. Set the method in the constructor and set form params, raw body and the gzip
 * flag before calling request. request rewrites the URL to HTTPS, logs it, maps its host through
 * DnsManager, then opens, configures, sends and reads in that order.
 */
package zalverel.upload;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.crypto.DnsManager;
import zalverel.http2.UrlHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpSender {
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final int TIMEOUT_MILLIS = 5000;

    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    public int method = METHOD_GET;

    public ArrayMap<String, String> formParams;
    public byte[] body;
    /**
     * Only adds a content-encoding header; request writes the body bytes unchanged, so a raw body
     * must already be compressed by the caller.
     */
    public boolean useGzip = false;

    public HttpSender(int method) {
        this.method = method;
    }

    public void setFormParams(ArrayMap<String, String> params) {
        formParams = params;
    }

    public void setBody(byte[] byteBody) {
        body = byteBody;
    }

    public void setUseGzip(boolean gzip) {
        useGzip = gzip;
    }

    /**
     * The log records the URL before host mapping. getResponseCode sends the request, so the POST
     * body must be written in configureConnection first. Status codes of 400 and above make
     * HttpURLConnection.getInputStream throw, so they surface as IOException rather than a
     * response.
     */
    public HttpResponse request(String url) throws IOException {
        url = UrlHelper.rewriteToHttps(url);
        LOG.log2File(url);
        url = DnsManager.getInstance().mapHostUrl(url);
        HttpURLConnection connection = openConnection(new URL(url));

        configureConnection(connection, method);

        int statusCode = connection.getResponseCode();
        if (statusCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }

        byte[] responseContent = readResponse(connection);
        HttpResponse response = new HttpResponse(statusCode, responseContent);
        connection.disconnect();
        return response;
    }

    /**
     * Always form-urlencoded, even when a raw byte body is sent.
     */
    private String getContentType() {
        return "application/x-www-form-urlencoded; charset=" + CHARSET_UTF8;
    }

    /**
     * Non-empty form params take priority and the raw body is then ignored; with neither set the
     * result is null.
     */
    private byte[] buildBody() throws UnsupportedEncodingException {
        if (formParams != null && formParams.size() > 0) {
            return encodeForm(formParams, CHARSET_UTF8);
        } else if (body != null) {
            return body;
        }
        return null;
    }

    /**
     * Keys and values are both encoded in UTF-8 and joined with "&", so {q:"a b"} becomes "q=a+b".
     */
    private byte[] encodeForm(Map<String, String> params, String charset) throws UnsupportedEncodingException {
        StringBuilder encodedForm = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (encodedForm.length() > 0) {
                encodedForm.append("&");
            }
            encodedForm.append(URLEncoder.encode(param.getKey(), charset));
            encodedForm.append('=');
            encodedForm.append(URLEncoder.encode(param.getValue(), charset));
        }
        return encodedForm.toString().getBytes(charset);
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    private void configureConnection(HttpURLConnection connection, int method) throws IOException {
        switch (method) {
            case METHOD_GET:
                connection.setRequestMethod("GET");
                break;
            case METHOD_POST:
                // A null body skips all setup, so the connection keeps HttpURLConnection's default
                // method, GET, and sends nothing.
                byte[] body = buildBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.addRequestProperty(HEADER_CONTENT_TYPE, getContentType());
                    if (useGzip)
                        connection.addRequestProperty("content-encoding", "gzip");
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    out.write(body);
                    out.close();
                }
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private byte[] readResponse(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            inputStream = connection.getInputStream();

            if (inputStream == null) {
                throw new IOException("Could not retrieve inputStream from HttpUrlConnection.");
            }

            int i;
            byte[] b = new byte[1024];
            // Copies 1 KB at a time until read reports -1, then returns the whole body in memory.
            while ((i = inputStream.read(b)) != -1) {
                byteArrayOutputStream.write(b, 0, i);
            }

            return byteArrayOutputStream.toByteArray();
        } finally {
            Util.close(inputStream);
            Util.close(byteArrayOutputStream);
        }
    }
}
