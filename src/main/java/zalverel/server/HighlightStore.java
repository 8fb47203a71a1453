package zalverel.server;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A source of book resources (pages, pictures, media) that PlayUrlBuilder serves to web views and
 * media players over the loopback address. The store writes the whole http response itself.
 */
public interface HighlightStore {

    /**
     * Writes the response for the request target url ("/?path=..." or a path in the book) to out.
     * start is the first byte asked for and end the byte after the last one; start is -1 when the
     * request asked for no range (or the store takes none).
     */
    boolean writeResource(OutputStream out, String url, int start, int end) throws IOException;

    /**
     * True while the book behind the store is open and its resources can be read.
     */
    boolean isOpen();

    /**
     * True when the store answers byte ranges, so a Range header reaches writeResource.
     */
    boolean isRangeSupported();
}
