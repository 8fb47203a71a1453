/*
 * Downloads one comic chapter's paint for a book, either straight from a URL the downloader
 * already holds or by first fetching the paint's head record to learn the file URL. startTask
 * chooses the route; the head route queues a PaintHeadTask on CartoonHeadManager, and its events
 * reach taskListener, which then calls startDownload. Downloader forwards the lifecycle callbacks
 * of the base Download to static on* hooks, which turn them into messages to the
 * CartoonDownloadManager singleton with this task as the payload. A finished download, or a paint
 * directory already on disk, leads to requestPaintData, which builds the DRM paint file if it is
 * missing.
 */
package app.quavinix;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.util2.StringUtils;
import zalverel.drm.DrmPathHelper;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon.CartoonHeadLoader;
import zalverel.cartoon.PaintLoader;

public class CartoonPaintTask {
    public String bookId;
    public int paintId;
    public String taskUrl;
    public String savePath;
    /**
     * Set only by the head route in startTask; cancelTask cancels it when present.
     */
    public PaintHeadTask currentTask;
    public Downloader downloader;
    /**
     * Read by taskListener, which passes the head result back to CartoonHeadManager only while
     * this is true; both constructors start it false and only setReady changes it.
     */
    public boolean ready;
    public String title,url;

    /**
     * Head-route constructor: the downloader gets an empty URL, and savePath later becomes the
     * PaintHeadTask's download URL in startTask.
     */
    public CartoonPaintTask(String bookId, int paintId, String taskUrl, String savePath) {
        this.bookId = bookId;
        this.paintId = paintId;
        this.taskUrl = taskUrl;
        this.savePath = savePath;
        downloader = new Downloader();
        String paintPath = PATH.getPaintPath(this.bookId, String.valueOf(paintId));
        downloader.init("", paintPath, 0, true);
        ready = false;
    }

    /**
     * Reports this task to the download manager through sendCancelMessage; reached from
     * Downloader's start, waiting, pause, cancel and cancelDownload callbacks.
     */
    private void registerTask() {
        CartoonDownloadManager.getInstance().sendCancelMessage(this);
    }

    /**
     * Direct-route constructor: the taskUrl field is stored as empty, and the given URL, after
     * URL.appendURLParam, seeds the downloader instead, so startTask can skip the head lookup when
     * that URL is non-empty.
     */
    public CartoonPaintTask(String bookId, int paintId, String taskUrl) {
        this.bookId = bookId;
        this.paintId = paintId;
        this.taskUrl = "";
        downloader = new Downloader();
        String paintPath = PATH.getPaintPath(this.bookId, String.valueOf(paintId));
        downloader.init(URL.appendURLParam(taskUrl),paintPath,0,true);
        ready = false;
    }

    /**
     * Ties the generic Download engine to this task: each override runs the base behaviour first
     * and reports to the manager afterwards, so the message follows the state the base class has
     * just set.
     */
    public class Downloader extends Download {

        @Override
        public void cancel() {
            super.cancel();
            onRegister(CartoonPaintTask.this);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            onFetchRequested(CartoonPaintTask.this);
        }

        @Override
        public void cancelDownload() {
            super.cancelDownload();
            onRegister(CartoonPaintTask.this);
        }

        @Override
        public void onError() {
            super.onError();
            onUnregister(CartoonPaintTask.this);
        }

        @Override
        public void onRecv() {
            super.onRecv();
            onDownloadProgress(CartoonPaintTask.this);
        }


        @Override
        public void pause() {
            super.pause();
            onRegister(CartoonPaintTask.this);
        }

        /**
         * After the base save, creates the book record using the name from the stored head; with
         * no head at that path no book is created.
         */
        @Override
        public void save() {
            super.save();
            String headPath = PATH.getCartoonPaintHeadPath(bookId, String.valueOf(paintId));
            CartoonPaintHead cartoonPaintHead = CartoonHeadManager.getInstance().loadHead(headPath);
            if (cartoonPaintHead != null) {
                CartoonBookHelper.createCartoonBook(bookId, paintId,1,cartoonPaintHead.mBookName);
            }
        }


        @Override
        public void start() {
            // A failure while starting is logged and swallowed, and onRegister is then skipped, so
            // the manager gets no message for that attempt.
            try {
                super.start();
                onRegister(CartoonPaintTask.this);
            } catch (Exception e) {
              LOG.e(e);
            }
        }

        @Override
        public void waiting() {
            super.waiting();
            onRegister(CartoonPaintTask.this);
        }
    }
    public static boolean isReady(CartoonPaintTask task) {
        return task.ready;
    }
    /**
     * Three outcomes in order: no URL ends the task with a complete message; an existing dir means
     * the paint is already on disk, so the network step is skipped and the DRM file is prepared at
     * once; otherwise the URL is set and the download starts, with onFinish later reaching
     * requestPaintData.
     */
    private void startDownload(String dir, String fullUrl) {
        if (StringUtils.isNullString(fullUrl)) {
            unregisterTask();
            return;
        }
        if (FILE.isExist(dir)) {
            requestPaintData();
            return;
        }
        if (downloader != null) {
            downloader.setURL(fullUrl);
            downloader.start();
        }
    }
    private void unregisterTask() {
        CartoonDownloadManager.getInstance().sendCompleteMessage(this);
    }
    private void requestPaintData() {
        CartoonDownloadManager.getInstance().sendStartMessage(this);
        // bookId must be a decimal integer string, or Integer.parseInt throws
        // NumberFormatException after the start message has already been sent.
        String paintDrmPath = DrmPathHelper.getPaintFilePath(Integer.parseInt(bookId), paintId);
        // The loader runs only when the DRM paint file is absent, so a repeated finish does not
        // rebuild it.
        if (!FILE.isExist(paintDrmPath)) {
            PaintLoader paintLoader = new PaintLoader(bookId, paintId, false, new PaintLoader.LoadCallback());
            paintLoader.load();
        }
    }
    public static void onRegister(CartoonPaintTask task) {
        task.registerTask();
    }
    public static void onUnregister(CartoonPaintTask task) {
        task.unregisterTask();
    }
    /**
     * Called from each onRecv callback; besides logging, it sends the manager an error message
     * every time.
     */
    private void logStatus() {
        LOG.I("1Tasker", " Status:" + getDownloadInfo().downloadStatus + " PaintId:" + paintId);
        CartoonDownloadManager.getInstance().sendErrorMessage(this);
    }
   public static void startDownloadFor(CartoonPaintTask task, String dir, String fullUrl) {
        task.startDownload(dir, fullUrl);
    }
    public static void onFetchRequested(CartoonPaintTask task) {
        task.requestPaintData();
    }
    public static void onDownloadProgress(CartoonPaintTask task) {
        task.logStatus();
    }

    /**
     * Null only when downloader is null.
     */
    public DOWNLOAD_INFO getDownloadInfo() {
        return downloader == null ? null : downloader.mDownloadInfo;
    }


    /**
     * Cancels both stages that exist, the head fetch and the file download; the downloader's
     * cancel then reports back through onRegister.
     */
    public void cancelTask() {
        if (currentTask != null) {
            currentTask.cancel();
        }
        if (downloader != null) {
            downloader.cancel();
        }
    }

    public void setReady(boolean state) {
        ready = state;
    }

    public void waitDownload() {
        if (downloader != null) {
            downloader.waiting();
        }
    }

    public void pauseDownload() {
        if (downloader != null) {
            downloader.pause();
        }
    }

    /**
     * A URL already on the downloader selects the direct route, which checks the paint path first;
     * otherwise the head route starts, and the file download waits for taskListener's event 1.
     */
    public void startTask() {
        if (!StringUtils.isNullString(downloader.mDownloadInfo.mDownloadURL)) {
            String s = PATH.getPaintPath(bookId, String.valueOf(paintId));
            startDownload(s, downloader.mDownloadInfo.mDownloadURL);
            return;
        }
        String headPath = PATH.getCartoonPaintHeadPath(bookId, String.valueOf(paintId));
        String paintPath = PATH.getPaintPath(bookId, String.valueOf(paintId));
        // taskListener later reads this HeadTask's path to load and remove the head, and its
        // epubPath as the download directory.
        CartoonHeadLoader.HeadTask headTask = new CartoonHeadLoader.HeadTask(bookId,paintId,0, paintPath, 11, headPath);
        currentTask = new PaintHeadTask(taskUrl, headTask);
        // The head request downloads from savePath as given to the first constructor.
        currentTask.setDownloadUrl(savePath);
        CartoonHeadManager.getInstance().addTask(currentTask);
        currentTask.setListener(taskListener);
        CartoonHeadManager.getInstance().setCurrentPath(currentTask.getLocalPath());
    }
    /**
     * Events 1, 2 and 3 are handled, and any other value only removes the task. For example, what
     * 1 with a head found at task.path starts the paint download from the head's mEpubURL into
     * task.epubPath, while a null head or what 2 ends the task with a complete message.
     */
    public DownloadListener taskListener = new DownloadListener() {
        @Override
        public void onTaskEvent(int what, CartoonHeadLoader.HeadTask task) {
            String paintHeadPath;
            CartoonPaintHead paintHead;
            switch (what) {
                case 1:
                    paintHeadPath = task.path;
                    paintHead = CartoonHeadManager.getInstance().loadHead(paintHeadPath);
                    if (paintHead == null) {
                        onUnregister(CartoonPaintTask.this);
                    } else {
                        CartoonPaintTask.startDownloadFor(CartoonPaintTask.this, task.epubPath, paintHead.mEpubURL);
                        // The head result goes back to the manager only for tasks marked ready,
                        // and only after the download has been started.
                        if (isReady(CartoonPaintTask.this)) {
                            CartoonHeadManager.getInstance().sendHeadResult(task.priority, task, paintHead);
                        }
                    }
                    break;
                case 3:
                    CartoonDownloadManager.getInstance().updateTaskState(bookId,task.paintId);
                    break;
                case 2:
                    onUnregister(CartoonPaintTask.this);
                    break;
            }
            // This listener replaces the manager's, so it ends the registration as the manager's
            // would; else a later start finds the old head task and loads it instead of its own.
            CartoonHeadManager.getInstance().removeTask(task.path);
        }
    };
}
