/*
 * Describes one paint page to fetch into a local file and reports the result through a shared
 * Completion object. download streams the URL into a .tmp file beside the page path and checks its
 * size against the announced content length, then renames it into place. The local path is keyed
 * by page index, or by the head's pageScale for cartoon-line heads. readBytes and isWebp read that
 * same file back. Pages order by priority class and then newest timestamp first.
 */
package app.quavinix;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;

import zalverel.cartoon.CartoonBookHelper;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PaintPage implements Comparable<PaintPage> {
    public static final int STATE_NEW = 0;
    /**
     * Must be set before download reports a result: signalCompletion synchronizes on it, which
     * throws on null.
     */
    public Completion completion;
    public final Object lock = new Object();
    public CartoonPaintHead.Page paintHead;
    public String bookId;
    public int chapterId;
    public int pageIndex;
    public int fileType;
    public int priority;
    public String url;
    public long timestamp;
    /**
     * Starts at STATE_NEW, but download reuses it to hold the content length from event 10.
     */
    public int status = 0;
    public String tag;

    /**
     * A woken thread reads these flags. reset clears them for reuse, and complete sets both
     * without waking anyone.
     */
    public static class Completion {
        public boolean done;
        public boolean success;

        public void reset() {
            done = false;
            success = false;
        }

        public void complete() {
            done = true;
            success = true;
        }
    }

    public static void finish(PaintPage page, boolean success) {
        page.signalCompletion(success);
    }

    public static int getStatus(PaintPage page) {
        return page.status;
    }

    public static int setStatus(PaintPage page, int value) {
        page.status = value;
        return value;
    }

    /**
     * The timestamp taken here breaks ties between equal priorities in compareTo. Calling
     * updateTimestamp later moves a page ahead of the others with its priority.
     */
    public PaintPage(String pageUrl, String bId, int chapId, int index, int fType, int tempPriority, String tagString) {
        bookId = bId;
        chapterId = chapId;
        pageIndex = index;
        fileType = fType;
        priority = tempPriority;
        url = pageUrl;
        tag = tagString;
        updateTimestamp();
    }

    public void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    public String getPagePath() {
        return PATH.getPaintPagePath(bookId, String.valueOf(chapterId), String.valueOf(pageIndex));
    }

    public String getLocalPath() {
        // paintHead must be set. For cartoon-line heads the path is keyed by pageScale instead of
        // pageIndex.
        if (paintHead.owner.isCartoonLine()) {
            return getCartoonPagePath();
        }
        return getPagePath();
    }

    public void download() {
        // The temp file always sits beside getPagePath, even when the final name comes from
        // getCartoonPagePath.
        final String tmpPath = getPagePath() + ".tmp";
        if (TextUtils.isEmpty(url)) {
            signalCompletion(false);
            return;
        }
        final HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int msgWhat, Object msgObj) {
                if (msgWhat == PluginRely.HTTP_EVENT_ON_ERROR) {
                    PaintPage.finish(PaintPage.this, false);
                } else if (msgWhat != 7) {
                    if (msgWhat == 10) {
                        // Event 10 stores the announced length for the size check at event 7. If
                        // it never arrives, status keeps its earlier value, which is 0 for a new
                        // page.
                        PaintPage.setStatus(PaintPage.this, channel.getContentLength());
                    }
                } else if (PaintPage.getStatus(PaintPage.this) != FILE.getSize(tmpPath)) {
                    // incomplete download: the file size differs from the announced length
                    FILE.delete(tmpPath);
                    PaintPage.finish(PaintPage.this, false);
                } else {
                    // Sizes matched here, for example 5000 bytes announced and 5000 on disk; a
                    // 4800-byte file would have been deleted above instead.
                    if (FILE.isExist(tmpPath)) {
                        FILE.rename(tmpPath, getLocalPath());
                    }
                    PaintPage.finish(PaintPage.this, true);
                }
            }
        });
        channel.downloadFile(url, tmpPath);
    }

    /**
     * Only the first read of up to 4096 bytes from getLocalPath is inspected. A file of 12 bytes or
     * fewer counts as not WebP.
     */
    public boolean isWebp() {
        // A failure to open or read leaves buffer null, so the result is false.
        byte[] buffer = null;
        ByteArrayOutputStream out = null;
        InputStream is = null;
        try {
            is = new FileInputStream(getLocalPath());
            byte[] bytes = new byte[4096];
            out = new ByteArrayOutputStream();
            // A single read may return fewer than 4096 bytes, and only what it returns is checked.
            int count = is.read(bytes, 0, 4096);
            if (count > 0) {
                out.write(bytes, 0, count);
                buffer = out.toByteArray();
            }
        } catch (IOException e) {
        } finally {
            FILE.close(out);
            FILE.close(is);
        }
        // a WebP file starts with "RIFF", four size bytes and "WEBP"
        if (buffer == null || buffer.length <= 12 || buffer[0] != 82 || buffer[1] != 73 || buffer[2] != 70 || buffer[3] != 70 || buffer[8] != 87 || buffer[9] != 69 || buffer[10] != 66 || buffer[11] != 80) {
            return false;
        }
        return true;
    }

    /**
     * notify wakes only one thread waiting on this Completion, while PaintHeadTask wakes all of
     * them.
     */
    private void signalCompletion(boolean success) {
        synchronized (completion) {
            completion.done = true;
            completion.success = success;
            completion.notify();
        }
    }

    public void setCompletion(Completion completion) {
        this.completion = completion;
    }

    /**
     * Reads the whole file into memory. It returns null when the file cannot be opened or a read
     * fails, because bytes is assigned only after the loop ends.
     */
    public byte[] readBytes() {
        byte[] bytes = null;
        ByteArrayOutputStream outStream = null;
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(getLocalPath());
        } catch (Throwable th) {
            FILE.close(outStream);
            FILE.close(inStream);
            return bytes;
        }
        try {
            byte[] buffer = new byte[4096];
            outStream = new ByteArrayOutputStream();
            while (true) {
                int count = inStream.read(buffer, 0, 4096);
                if (count == -1) {
                    break;
                }
                outStream.write(buffer, 0, count);
            }
            bytes = outStream.toByteArray();
        } catch (Throwable th) {
        }
        FILE.close(outStream);
        FILE.close(inStream);
        return bytes;
    }

    public String getCartoonPagePath() {
        return PATH.getPaintPagePath(bookId, String.valueOf(chapterId), String.valueOf(paintHead.pageScale));
    }

    /**
     * With different priorities it is 1 when only the other priority passes isTypeNineOrEleven,
     * -1 when only this one does, and 0 otherwise. With equal priorities it is 1 when the other
     * page has the later timestamp and -1 when it has the earlier one.
     */
    @Override
    public int compareTo(PaintPage another) {
        // Ascending sorts put isTypeNineOrEleven priorities first and, within one priority, newer
        // pages first. For example, timestamps 100 and 200 give page(100).compareTo(page(200)) =
        // 1, so the page stamped 200 comes first. Two different priorities in the same class
        // compare as 0 and their timestamps are ignored.
        int i = 0;
        if (another.priority != priority) {
            boolean otherFirst = CartoonBookHelper.isTypeNineOrEleven(another.priority);
            if (otherFirst != CartoonBookHelper.isTypeNineOrEleven(priority)) {
                i = otherFirst ? 1 : -1;
            }
            return i;
        }
        if (another.timestamp > timestamp) {
            i = 1;
        } else if (another.timestamp < timestamp) {
            i = -1;
        }
        return i;
    }

    public void setPriority(int priority2) {
        priority = priority2;
    }
}
