/*
 * Helpers for the cache's binary format and for HTTP bodies. Ints take 4 bytes and longs 8, both
 * least significant byte first; a string is an 8-byte length followed by its UTF-8 bytes; a header
 * map is a 4-byte count followed by key and value strings. Reads throw EOFException or IOException
 * on truncated input. Other helpers read charset and gzip encoding from lower-case header keys,
 * unzip bodies and test bitmaps.
 */
package app.httpcache;

import android.graphics.Bitmap;

import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Utilities for stream-related IO to reduce boilerplate.
 */
public class IoUtils {
    public static final int BUFFER_SIZE = 1024 * 4;

    public static final int MAX_COUNT = 1000;

    public static final int INT_BYTES = 4;


    /**
     * Reads exactly expectedBytes bytes from the stream.
     *
     * @throws IOException if the stream ends before enough bytes were read
     */
    public static final byte[] readFully(InputStream in, int expectedBytes) throws IOException {
        byte[] buffer = new byte[expectedBytes];

        int totalReadBytes = 0;
        int bytesReadInOneCall = 0;
        // A single read may return fewer bytes than asked, so the loop keeps filling from the
        // current offset; for 10 expected bytes, reads of 6 then 4 finish it.
        while (totalReadBytes < expectedBytes) {
            // read and check
            bytesReadInOneCall = in.read(buffer, totalReadBytes, expectedBytes - totalReadBytes);
            // stop at the end of the stream
            if (bytesReadInOneCall == -1) {
                break;
            }
            totalReadBytes = totalReadBytes + bytesReadInOneCall;
        }

        // Reaching end of stream early falls through to this exception rather than returning a
        // partial buffer.
        if (totalReadBytes != expectedBytes) {
            throw new IOException("Expected " + expectedBytes + " bytes, read " + totalReadBytes
                    + " bytes");
        }
        return buffer;
    }

    public static final boolean isNullString(String v) {
        // The literal text "null", in any case, also counts as empty.
        return v == null || (v.equalsIgnoreCase("null")) || (v.length() == 0);
    }

    public static final void writeLong(OutputStream outs, long value) throws IOException {
        // Example: 0x0102 writes 02, 01, then six zero bytes.
        outs.write((byte) (value >>> 0));
        outs.write((byte) (value >>> 8));
        outs.write((byte) (value >>> 16));
        outs.write((byte) (value >>> 24));
        outs.write((byte) (value >>> 32));
        outs.write((byte) (value >>> 40));
        outs.write((byte) (value >>> 48));
        outs.write((byte) (value >>> 56));
    }

    public static final long readLong(InputStream is) throws IOException {
        // The 0xffL mask makes each term a long; with int operands shift distances are taken mod
        // 32, so << 32 would land on the low bytes instead.
        return (readByte(is) & 0xffL) << 0 | (readByte(is) & 0xffL) << 8
                | (readByte(is) & 0xffL) << 16 | (readByte(is) & 0xffL) << 24
                | (readByte(is) & 0xffL) << 32 | (readByte(is) & 0xffL) << 40
                | (readByte(is) & 0xffL) << 48 | (readByte(is) & 0xffL) << 56;
    }

    public static final int readInt(InputStream is) throws IOException {
        // Java evaluates operands left to right, so the first byte read becomes the lowest: 01 00
        // 00 00 gives 1.
        return readByte(is) << 0 | readByte(is) << 8 | readByte(is) << 16 | readByte(is) << 24;
    }

    public static final String readString(InputStream is) throws IOException {
        // The 8-byte length is narrowed to int; a negative result makes readFully throw
        // NegativeArraySizeException.
        int length = (int) readLong(is);
        return new String(readFully(is, length), "UTF-8");
    }

    /**
     * Returns the charset specified in the Content-Type of this header,
     * or the HTTP default (ISO-8859-1) if none can be found.
     */
    public static String getCharset(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return "ISO-8859-1";
        }
        String contentType = headers.get("content-type");
        if (contentType != null) {
            String[] params = contentType.split(";");
            // Index 0 is the media type, so parameters start at 1: "text/html; charset=utf-8"
            // yields "utf-8". The name match is case-sensitive and quotes around the value are
            // kept.
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=");
                if (pair.length == 2) {
                    if (pair[0].equals("charset")) {
                        return pair[1];
                    }
                }
            }
        }

        return "ISO-8859-1";
    }

    public static final void closeQuietly(Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (IOException e) {
                // Close failures are only logged, never rethrown.
                LOG.E("log", e.getMessage());
            }
        }
    }

    public static int readByte(InputStream is) throws IOException {
        int b = is.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }

    public static final Map<String, String> readHeaders(InputStream is) throws IOException {
        int size = readInt(is);
        // A zero count gives the immutable empty map; a negative count makes the HashMap
        // constructor throw IllegalArgumentException.
        Map<String, String> result = (size == 0) ? Collections.<String, String>emptyMap()
                : new HashMap<String, String>(size);
        for (int i = 0; i < size; i++) {
            // intern returns the pooled canonical instance, so repeated names and values share one
            // String.
            String key = readString(is).intern();
            String value = readString(is).intern();
            result.put(key, value);
        }
        return result;
    }

    public static final void writeInt(OutputStream outs, int value) throws IOException {
        // write little-endian order
        outs.write((value >> 0) & 0xff);
        outs.write((value >> 8) & 0xff);
        outs.write((value >> 16) & 0xff);
        outs.write((value >> 24) & 0xff);
    }

    public static final String makeKey(String url, int width, int height) {
        // No separator is added: url "u" with 12 and 3 gives "u123".
        return url + width + height;
    }

    public static final void writeHeaders(Map<String, String> headers, OutputStream os) throws IOException {
        if (headers != null) {
            IoUtils.writeInt(os, headers.size());
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                IoUtils.writeString(os, entry.getKey());
                IoUtils.writeString(os, entry.getValue());
            }
        } else {
            // A null map is written as count 0 and reads back as an empty map.
            IoUtils.writeInt(os, 0);
        }
    }

    public static boolean isGzip(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return false;
        }

        // Looks up "content-encoding" and accepts any value containing "gzip", such as "x-gzip".
        String v = headers.get("Content-Encoding".toLowerCase());
        if (v != null && v.indexOf("gzip") >= 0) {
            return true;
        }

        return false;
    }

    public static final byte[] gunzip(byte[] data) {
        byte[] b = null;
        // A failure while opening or reading the stream, such as empty or non-gzip input, prints
        // the trace and returns null.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            GZIPInputStream zip = new GZIPInputStream(bais);
            byte[] buf = new byte[1024];
            int num = -1;
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((num = zip.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, num);
            }
            b = baos.toByteArray();
            baos.flush();
            baos.close();
            zip.close();
            bais.close();
            return b;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    public static final void writeString(OutputStream os, String v) throws IOException {
        byte[] encodeData = v.getBytes("UTF-8");
        // The length takes 8 bytes to match readString, which reads it with readLong.
        writeLong(os, encodeData.length);
        os.write(encodeData, 0, encodeData.length);
    }

    public static final boolean isBitmapInvalid(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }
}
