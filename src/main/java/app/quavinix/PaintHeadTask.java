/*
 * Resolves one cartoon head image in one of three ways: it reports an already present local file,
 * hands a page URL to AutoOrderManager, or downloads downloadUrl through an HttpChannel. That
 * download goes into a temporary .th file, which is renamed to pageInfo.path when done. Outcomes
 * go to the shared Completion object, which wakes every waiter with done and success set. They
 * also go to the listener as event 1 for success, 2 for failure and 3 for cancellation. A paint ID
 * in CartoonHeadManager's pendingIds skips the existing-file check once, because download removes
 * the ID before it starts.
 */
package app.quavinix;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import app.payment2.AutoOrderManager;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon.CartoonHeadLoader;

import java.io.File;

public class PaintHeadTask {
    public static final String tempSuffix = ".th";
    public String pageUrl;
    public String downloadUrl;
    public CartoonHeadLoader.HeadTask pageInfo;
    /**
     * Must be set before any outcome is reported, since fail, succeed and cancel call it without a
     * null check.
     */
    public DownloadListener listener;
    public HttpChannel channel;
    public PaintPage.Completion completion;

    public PaintHeadTask(String url, CartoonHeadLoader.HeadTask m) {
        pageUrl = url;
        pageInfo = m;
    }

    public static void doFail(PaintHeadTask task) {
        task.fail();
    }

    public static void succeedWith(PaintHeadTask task, String path) {
        task.succeed(path);
    }

    public void setCompletion(PaintPage.Completion completion) {
        this.completion = completion;
    }

    /**
     * Stops a running download and removes its partial temp file. It then reports failure to the
     * Completion before sending event 3.
     */
    public void cancel() {
        if (channel != null) {
            channel.cancel();
        }
        FILE.deleteFileSafe(new File(getLocalPath() + tempSuffix));
        notifyCompletion(false);
        listener.onTaskEvent(3, pageInfo);
    }

    /**
     * Without network the task fails at once, and Completion waiters wake with success false.
     */
    public void execute(boolean isNet) {
        if (isNet) {
            download();
        } else {
            fail();
        }
    }

    public void notifyCompletion(boolean success) {
        if (completion != null) {
            synchronized (completion) {
                completion.done = true;
                completion.success = success;
                completion.notifyAll();
            }
        }
    }

    private void fail() {
        notifyCompletion(false);
        listener.onTaskEvent(2, pageInfo);
    }

    private void succeed(String local) {
        notifyCompletion(true);
        listener.onTaskEvent(1, pageInfo);
    }

    public void setListener(DownloadListener listener1) {
        listener = listener1;
    }

    public void setDownloadUrl(String downloadUrl2) {
        downloadUrl = downloadUrl2;
    }

    public String getLocalPath() {
        return pageInfo.path;
    }

    public void load() {
        // A paint ID that is not pending and whose file already exists finishes here as a success;
        // succeedIfExists returns false in exactly that case.
        if (!CartoonHeadManager.getInstance().pendingIds.contains(pageInfo.paintId)) {
            if (!succeedIfExists()) {
                return;
            }
        }
        if (!TextUtils.isEmpty(pageUrl)) {
            if (CartoonBookHelper.isTypeNineOrEleven(pageInfo.priority)) {
                CartoonBookHelper.showOpeningProgress(getLocalPath());
            }
            // A book ID that is not a number is logged and left at 0, which gives save_assets=0.
            // Only a nonzero ID with auto order enabled gives 1.
            int bookId = 0;
            try {
                bookId = Integer.parseInt(pageInfo.bookId);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (bookId != 0 && AutoOrderManager.isAutoOrderForBookId(bookId)) {
                pageUrl = URL.replaceUrlParam(pageUrl, "save_assets", "1");
            } else {
                pageUrl = URL.replaceUrlParam(pageUrl, "save_assets", "0");
            }
            // With a page URL the outcome is left to the AutoOrderManager session, and this method
            // sends no listener event or completion itself.
            AutoOrderManager.getInstance().startSession(pageUrl, getLocalPath(), pageInfo.priority);
            return;
        }
        download();
    }

    private void download() {
        if (!CartoonHeadManager.getInstance().pendingIds.contains(pageInfo.paintId)) {
            if (!succeedIfExists()) {
                return;
            }
        }
        if (TextUtils.isEmpty(downloadUrl)) {
            fail();
            return;
        }
        // Once removed, a later load or download for the same paint ID checks the local file first
        // again.
        CartoonHeadManager.getInstance().pendingIds.remove(pageInfo.paintId);
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int msgWhat, Object msgObj) {
                if (msgWhat == PluginRely.HTTP_EVENT_ON_ERROR) {
                    PaintHeadTask.doFail(PaintHeadTask.this);
                } else if (msgWhat == 7) {
                    // the download goes to a temporary file that is renamed once complete
                    if (FILE.isExist(getLocalPath() + PaintHeadTask.tempSuffix)) {
                        // A failed rename reports failure. If no temp file exists when event 7
                        // arrives, neither success nor failure is reported.
                        if (FILE.rename(getLocalPath() + PaintHeadTask.tempSuffix, getLocalPath())) {
                            PaintHeadTask.succeedWith(PaintHeadTask.this, getLocalPath());
                        } else {
                            PaintHeadTask.doFail(PaintHeadTask.this);
                        }
                    }
                }
            }
        });
        // Writing under the .th suffix keeps a partial file away from pageInfo.path, where
        // succeedIfExists would take it as finished.
        channel.downloadFile(downloadUrl, getLocalPath() + tempSuffix);
    }

    /**
     * Returns false after reporting success when pageInfo.path exists, and true when the caller
     * should go on loading.
     */
    private boolean succeedIfExists() {
        if (FILE.isExist(pageInfo.path)) {
            succeed(pageInfo.path);
            return false;
        }
        return true;
    }
}
