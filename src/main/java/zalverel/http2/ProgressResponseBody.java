/*
 * Wraps an OkHttp ResponseBody so that each read from its source reports progress to the
 * HttpEventCallback as event 4 with a ProgressInfo. Content type and length are delegated to the
 * wrapped body.
 */
package zalverel.http2;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    public final ResponseBody responseBody;
    public final HttpEventCallback listener;
    public BufferedSource bufferedSource;
    public HttpRequest channel;

    public ProgressResponseBody(ResponseBody responseBody, HttpEventCallback listener, HttpRequest channel) {
        this.responseBody = responseBody;
        this.listener = listener;
        this.channel = channel;
    }

    @Override public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override public long contentLength() {
        return responseBody.contentLength();
    }

    /**
     * Built once and cached, so every caller shares one buffered source and each underlying read
     * is reported once.
     */
    @Override public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            // readBytes is this read's count and becomes -1 at end of stream; totalBytes is
            // contentLength, which OkHttp gives as -1 when unknown. Both values are cast to int.
            @Override public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // With no listener, the wrapper only passes reads through.
                if (listener != null) {
                    ProgressInfo progressInfo = new ProgressInfo();
                    progressInfo.totalBytes = (int) responseBody.contentLength();
                    progressInfo.readBytes = (int) bytesRead;
                    listener.onHttpEvent(channel, 4, progressInfo);
                }
                return bytesRead;
            }
        };
    }

}
