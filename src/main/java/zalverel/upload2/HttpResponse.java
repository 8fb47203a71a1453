package zalverel.upload2;

import com.torbedor.iReader.wifi.http.FileItemHeaders;

import app.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the body of a request to the Wi-Fi transfer server for its handler: as text, or as a
 * multipart upload whose files go where the handler says.
 */
public class HttpResponse {

    public static final String CHARSET = "UTF-8";

    public final HttpExchange exchange;
    /** Body bytes read so far. */
    public long bytesRead;

    public HttpResponse(HttpExchange exchange) {
        this.exchange = exchange;
    }

    /**
     * The whole body (Content-Length bytes) as UTF-8 text; "" without a body.
     */
    public String readString() throws IOException {
        int length = exchange.getContentLength();
        InputStream in = exchange.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 0));
        byte[] buf = new byte[8192];
        while (length > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, length));
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            length -= n;
            bytesRead += n;
        }
        return out.toString(CHARSET);
    }

    /**
     * Reads a multipart/form-data body. For each file part the listener first sees its headers
     * (acceptItem returning true refuses the part, which is then skipped), then gives the stream
     * to write it to (null skips it too); onProgress follows the bytes read against the
     * Content-Length. Returns the parts that were written, in order. A body whose Content-Type has
     * no boundary gives an empty list.
     */
    public List<UploadItem> parseMultipart(MultipartUploadListener listener) throws Exception {
        List<UploadItem> items = new ArrayList<>();
        String boundary = getBoundary(exchange.getContentType());
        if (boundary == null) {
            return items;
        }
        long total = exchange.getContentLength();
        InputStream in = new BufferedInputStream(exchange.getInputStream());
        // skip the preamble up to the first boundary line
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                return items;
            }
        } while (!line.equals("--" + boundary));

        byte[] delimiter = ("\r\n--" + boundary).getBytes(CHARSET);
        int index = 0;
        while (true) {
            FileItemHeaders headers = new FileItemHeaders();
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            if (line == null) {
                break;
            }
            String disposition = headers.getHeader("Content-Disposition");
            String fileName = getParam(disposition, "filename");
            OutputStream out = null;
            UploadItem item = null;
            if (fileName != null && listener != null && !listener.acceptItem(headers)) {
                item = new UploadItem(getParam(disposition, "name"), fileName, headers);
                OutputStream target = listener.openOutputStream(item);
                out = target == null ? null : new BufferedOutputStream(target);
            }
            boolean ended;
            try {
                ended = copyPart(in, out, delimiter, listener, total, index);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            if (item != null) {
                items.add(item);
            }
            index++;
            if (ended) {
                break;
            }
        }
        return items;
    }

    /**
     * Copies one part's content to out (or drops it when out is null) up to the delimiter, and
     * reads what follows it: true after the closing "--", false when another part follows.
     */
    private boolean copyPart(InputStream in, OutputStream out, byte[] delimiter, MultipartUploadListener listener,
                             long total, int index) throws IOException {
        int[] fail = failureTable(delimiter);
        int matched = 0;
        int b;
        while ((b = read(in)) != -1) {
            while (matched > 0 && b != (delimiter[matched] & 0xff)) {
                // the bytes that no longer match are content
                int keep = fail[matched - 1];
                if (out != null) {
                    out.write(delimiter, 0, matched - keep);
                }
                matched = keep;
            }
            if (b == (delimiter[matched] & 0xff)) {
                matched++;
                if (matched == delimiter.length) {
                    int c1 = read(in);
                    int c2 = read(in);
                    boolean last = c1 == '-' && c2 == '-' || c1 == -1;
                    if (last) {
                        // the closing CRLF and any epilogue, so the whole body counts as read
                        while (bytesRead < total && read(in) != -1) {
                        }
                    }
                    if (listener != null) {
                        listener.onProgress(bytesRead, total, index);
                    }
                    return last;
                }
            } else if (out != null) {
                out.write(b);
            }
            if (listener != null && (bytesRead & 0xffff) == 0) {
                listener.onProgress(bytesRead, total, index);
            }
        }
        return true;
    }

    private int read(InputStream in) throws IOException {
        int b = in.read();
        if (b != -1) {
            bytesRead++;
        }
        return b;
    }

    /** KMP failure table: for each prefix, the length of its longest proper border. */
    private static int[] failureTable(byte[] pattern) {
        int[] fail = new int[pattern.length];
        int k = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (k > 0 && pattern[i] != pattern[k]) {
                k = fail[k - 1];
            }
            if (pattern[i] == pattern[k]) {
                k++;
            }
            fail[i] = k;
        }
        return fail;
    }

    /** One line without its CRLF, decoded as UTF-8; null at the end of the stream. */
    private String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = read(in)) != -1) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, length, CHARSET);
            }
            line.write(b);
        }
        return line.size() > 0 ? line.toString(CHARSET) : null;
    }

    private static String getBoundary(String contentType) {
        String boundary = getParam(contentType, "boundary");
        return boundary == null || boundary.length() == 0 ? null : boundary;
    }

    /** The value of name=value or name="value" in a header value with ';'-separated parameters. */
    private static String getParam(String headerValue, String name) {
        if (headerValue == null) {
            return null;
        }
        for (String part : headerValue.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }
}
