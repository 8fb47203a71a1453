package zalverel.server;

import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Http response heads for the resources a HighlightStore writes. A type argument is either a mime
 * type ("video/mpeg4") or a file name whose extension gives the type.
 */
public class ResourceStreamUtils {

    private static final String CHARSET = "UTF-8";

    /** 200 with the length and type of the body that follows. */
    public static void writeHeader(OutputStream out, long length, String type) throws IOException {
        write(out, "HTTP/1.1 200 OK\r\nContent-Type: " + toMimeType(type) + "\r\nContent-Length: " + length
                + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n");
    }

    /**
     * 206 for length bytes from start; total is the whole resource's size. The range in the head is
     * counted from start and length, so end may be given either way (last byte or the one after).
     */
    public static void writeRangeHeader(OutputStream out, long length, String type, long start, long end,
            long total) throws IOException {
        long last = start + length - 1;
        write(out, "HTTP/1.1 206 Partial Content\r\nContent-Type: " + toMimeType(type) + "\r\nContent-Length: "
                + length + "\r\nContent-Range: bytes " + start + "-" + last + "/" + total
                + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n");
    }

    /** 200 with no body: the request named nothing to read. */
    public static void writeEmptyResponse(OutputStream out, String url) throws IOException {
        writeStatus(out, "200 OK");
    }

    /** 404: the book holds nothing under url. */
    public static void writeNotFound(OutputStream out, String url) throws IOException {
        writeStatus(out, "404 Not Found");
    }

    /** 400: the request lacked what the store needs (its path parameter). */
    public static void writeError(OutputStream out, String url) throws IOException {
        writeStatus(out, "400 Bad Request");
    }

    public static void writeBytes(OutputStream out, byte[] bytes) throws IOException {
        out.write(bytes);
    }

    /** The last segment of a path: "OEBPS/images/a.png" gives "a.png". */
    public static String resolveFileName(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** The mime type of a url or file name by its extension; html for .htm and .html. */
    public static String getMimeType(String url) {
        String name = resolveFileName(url);
        int query = name.indexOf('?');
        if (query >= 0) {
            int param = name.indexOf("path=", query);
            name = param >= 0 ? name.substring(param + 5) : name.substring(0, query);
            int amp = name.indexOf('&');
            if (amp >= 0) {
                name = name.substring(0, amp);
            }
        }
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        if ("htm".equals(ext) || "html".equals(ext) || "xhtml".equals(ext)) {
            return "text/html";
        }
        if ("js".equals(ext)) {
            return "application/x-javascript";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "application/octet-stream" : type;
    }

    private static String toMimeType(String type) {
        if (type == null) {
            return "application/octet-stream";
        }
        return type.indexOf('/') > 0 ? type : getMimeType(type);
    }

    private static void writeStatus(OutputStream out, String status) throws IOException {
        write(out, "HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        out.flush();
    }

    private static void write(OutputStream out, String head) throws IOException {
        out.write(head.getBytes(CHARSET));
    }
}
