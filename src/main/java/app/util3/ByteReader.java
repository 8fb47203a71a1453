/*
 * Contract for a byte source that fills a caller's buffer and can be closed.
 */
package app.util3;

import java.io.IOException;

public interface ByteReader {

    public int read(byte[] buf, int off, int len) throws IOException;

    public void close();
}
