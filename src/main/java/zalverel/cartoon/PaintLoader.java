package zalverel.cartoon;

import android.os.Looper;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import zalverel.drm.DrmPathHelper;
import zalverel.serializedepub.DrmTokenTask;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;

/**
 * Gets the DRM token of a comic chapter ("paint") from the server. The page loader asks for it
 * when a chapter has no token (startDownload) or an expired one (refreshDrmToken) and waits for
 * the answer, which it reads from the callback; the paint download asks without waiting (load).
 * A fetched token is also kept at the paint's token path.
 */
public class PaintLoader {

    public static final long WAIT_SECONDS = 30;

    public final String bookId;
    public final int paintId;
    /** The chapter's order type is sent with the request. */
    public final boolean includeType;
    public final LoadCallback callback;

    public PaintLoader(String bookId, int paintId, boolean includeType, LoadCallback callback) {
        this.bookId = bookId;
        this.paintId = paintId;
        this.includeType = includeType;
        this.callback = callback;
    }

    /** Asks for the token without waiting. */
    public void load() {
        request(LoadCallback.RESULT_FETCHED, null);
    }

    /** Fetches a missing token and waits for it; on success the result is RESULT_FETCHED. */
    public void startDownload() {
        requestAndWait(LoadCallback.RESULT_FETCHED);
    }

    /** Fetches a new token for an expired one and waits; on success the result is RESULT_REFRESHED. */
    public void refreshDrmToken() {
        requestAndWait(LoadCallback.RESULT_REFRESHED);
    }

    private void requestAndWait(int successResult) {
        CountDownLatch done = new CountDownLatch(1);
        if (!request(successResult, done)) {
            return;
        }
        // The answer comes on the main thread, so only another thread can wait for it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        try {
            if (!done.await(WAIT_SECONDS, TimeUnit.SECONDS) && callback != null) {
                callback.result = LoadCallback.RESULT_FAILED;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean request(final int successResult, final CountDownLatch done) {
        final int book;
        try {
            book = Integer.parseInt(bookId);
        } catch (NumberFormatException e) {
            LOG.e(e);
            if (callback != null) {
                callback.result = LoadCallback.RESULT_FAILED;
            }
            return false;
        }
        final DrmTokenTask task = new DrmTokenTask(book, paintId, includeType);
        task.setCallback(new DownloadCallback() {
            @Override
            public void onResult(ChapterTask t, boolean success, Object data) {
                if (success) {
                    FILE.copy(DrmPathHelper.getChapterDrmPath(book, paintId), DrmPathHelper.getPaintFilePath(book, paintId));
                }
                if (callback != null) {
                    callback.code = task.errorCode;
                    callback.status = task.serverStatus;
                    callback.errorMsg = task.errorMessage;
                    if (success) {
                        callback.result = successResult;
                    } else if (task.errorCode != 0) {
                        // The server refused the token (e.g. the chapter is not bought).
                        callback.result = LoadCallback.RESULT_REFUSED;
                        callback.payStatus = task.serverStatus;
                    } else {
                        callback.result = LoadCallback.RESULT_FAILED;
                    }
                }
                if (done != null) {
                    done.countDown();
                }
            }
        });
        task.execute();
        return true;
    }

    /** How a token request ended, with what the server said. */
    public static class LoadCallback {
        public static final int RESULT_NONE = 0;
        public static final int RESULT_OK = 1;
        public static final int RESULT_FETCHED = 2;
        public static final int RESULT_REFRESHED = 3;
        public static final int RESULT_REFUSED = 4;
        public static final int RESULT_FAILED = 5;

        public volatile int result;
        public volatile int code;
        public volatile int status;
        public volatile int payStatus;
        public volatile String errorMsg;

        public void reset() {
            result = RESULT_NONE;
            code = 0;
            status = 0;
            payStatus = 0;
            errorMsg = null;
        }
    }
}
