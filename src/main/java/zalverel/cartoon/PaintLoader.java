package zalverel.cartoon;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.drm.DrmPathHelper;
import zalverel.serializedepub.DrmTokenTask;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;

/**
 * Gets the DRM token of a comic chapter ("paint") from the server and keeps it at the paint's
 * token path, where the paint download looks for it.
 */
public class PaintLoader {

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

    public void load() {
        final int book;
        try {
            book = Integer.parseInt(bookId);
        } catch (NumberFormatException e) {
            LOG.e(e);
            return;
        }
        DrmTokenTask task = new DrmTokenTask(book, paintId, includeType);
        task.setCallback(new DownloadCallback() {
            @Override
            public void onResult(ChapterTask t, boolean success, Object data) {
                boolean kept = success && FILE.copy(DrmPathHelper.getChapterDrmPath(book, paintId),
                        DrmPathHelper.getPaintFilePath(book, paintId)) != -1;
                if (callback != null) {
                    callback.onLoaded(PaintLoader.this, kept);
                }
            }
        });
        task.execute();
    }

    /** Told whether the paint's token is now in place. */
    public static class LoadCallback {
        public void onLoaded(PaintLoader loader, boolean success) {
            if (!success) {
                LOG.E("PaintLoader", "no token for paint " + loader.bookId + "_" + loader.paintId);
            }
        }
    }
}
