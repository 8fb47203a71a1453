package zalverel.upload;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

/**
 * The answer to one HttpSender request: the HTTP status and the body, as bytes and as UTF-8
 * text. statusCode and code are the same status, content and body the same text.
 */
public class HttpResponse {

    public final int statusCode;
    public final int code;
    public final byte[] data;
    public final String content;
    public final String body;

    public HttpResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.code = statusCode;
        this.data = data == null ? new byte[0] : data;
        this.content = new String(this.data, Charset.forName(HttpSender.CHARSET_UTF8));
        this.body = content;
    }

    public boolean isSuccess() {
        return statusCode == HttpURLConnection.HTTP_OK;
    }
}
