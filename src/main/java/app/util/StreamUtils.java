/*
 * Reads an entire input stream into a byte array, either unchanged or after GZIP decompression.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class StreamUtils {
    /**
     * Copies in 1024-byte chunks until read returns -1, leaving the caller's stream open.
     */
    public static byte[] readBytes(InputStream stream)
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int read = 0;
            while (((read = stream.read(buffer, 0, buffer.length)) != -1)) {
                baos.write(buffer, 0, read);
            }
            baos.close();
            return baos.toByteArray();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
    }
    
    public static byte[] gunzipBytes(InputStream inputStream) throws IOException {

        // Decompress the GZIP stream
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();

        // The constructor reads the GZIP header; an IOException here propagates, and the input
        // stream is not closed.
        GZIPInputStream gzipinputstream = new GZIPInputStream(inputStream);

        byte[] buf = new byte[1024];
        int len;

    try {
        while ((len = gzipinputstream.read(buf)) != -1) {
            outputstream.write(buf, 0, len);
        }
        outputstream.close();
        return outputstream.toByteArray();
    } catch (Exception e) {
        e.printStackTrace();
        return null;
    } finally {
        if (inputStream != null) {
            inputStream.close();
        }
    }
}
}
