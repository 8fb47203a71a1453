package zalverel.render;

import app.velvalor.ChapterDownloadManager;

/**
 * Whether a chapter of the book being read is still on its way (a chapter download runs).
 */
public class RenderTask {

    public static boolean isRunning() {
        return ChapterDownloadManager.getInstance().getDownloadingCount() > 0;
    }
}
