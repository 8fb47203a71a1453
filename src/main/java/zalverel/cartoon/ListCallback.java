/*
 * Receives chapter-list progress: a state code (loading, failed, ready or updated), the list, and
 * a string.
 */
package zalverel.cartoon;

import com.torbedor.iReader.cartoon.ParserPaints;

public interface ListCallback {
    public static final int STATE_FAILED = 2;
    public static final int STATE_LOADING = 1;
    public static final int STATE_READY = 3;
    public static final int STATE_UPDATED = 4;

    void onResult(int i, ParserPaints parserPaints, String str);
}
