/*
 * Turns the download callbacks for one chapter request into BookDataManager notifications.
 * Download errors are forwarded as code 3. On finish, a ParseFileRunnable queued on TaskExecutor
 * reads the file at the path getCachedFile returns, the same one CacheFileRunnable reads. It
 * parses the file, dispatches the list and then calls stopCache. Parse failures report code 5, and
 * missing or near-empty files report code 3. An empty or unparseable file is deleted. Both classes
 * share one weak reference to the manager, so neither keeps it alive.
 */
package app.download;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.task.TaskExecutor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class ChapterDownloadListener implements Download.DownloadListener {

    public WeakReference<BookDataManager> listenerRef;
    public TwsRequest request;

    public ChapterDownloadListener(BookDataManager listener, @NonNull TwsRequest request) {
        listenerRef = new WeakReference<>(listener);
        this.request = request;
    }

    @Override
    public void onProgress(DOWNLOAD_INFO download_info) {
        // Progress is only logged; the manager is not told.
        LOG.D("TWS", "onRecv：totalSize : " + download_info.fileTotalSize + "  downloadSize" + download_info.downloadSize);
    }

    @Override
    public void onError(String msg) {
        LOG.D("TWS", "下载失败：bookId : " + request.getBookId()
                + "   chapterId : " + request.getChapterId()
                + "    dataType : " + request.dataType
                + "      msg : " + msg);
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().notifyError(request, 3, msg);
        }
    }

    @Override
    public void onFinish() {
        LOG.D("TWS", "下载成功：bookId : " + request.getBookId()
                + "   chapterId : " + request.getChapterId()
                + "    dataType : " + request.dataType);
        if (listenerRef != null && listenerRef.get() != null) {
            // Parsing is queued on TaskExecutor rather than done in this callback, and the same
            // WeakReference object is handed over, so the runnable also holds the manager only
            // weakly.
            TaskExecutor.execute(new ParseFileRunnable(listenerRef, request));
        }
    }

    /**
     * Pause and cancel are ignored: the manager receives no callback for either.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onCancel() {
    }

    /**
     * Static, so it holds no reference to the listener that queued it.
     */
    public static class ParseFileRunnable implements Runnable {

        public WeakReference<BookDataManager> listenerRef;
        public TwsRequest request;

        public ParseFileRunnable(WeakReference<BookDataManager> listenerRef, @NonNull TwsRequest request) {
            this.listenerRef = listenerRef;
            this.request = request;
        }

        @Override
        public void run() {
            if (listenerRef == null || listenerRef.get() == null) {
                return;
            }
            BookDataManager dataManager = listenerRef.get();
            File file = dataManager.getCachedFile(request.getBookId(), request.getChapterId());
            if (file == null || !file.exists()) {
                LOG.E("TWS", "下载文件不存在 : " + request.toString());
                notifyError(3, "下载文件不存在");
                return;
            }
            String content = FILE.read(file);
            // Two characters or fewer, such as "[]", counts as empty; the file is deleted so it is
            // not served again.
            if (TextUtils.isEmpty(content) || content.length() <= 2) {
                file.delete();
                notifyError(3, "下载文件内容为空");
                LOG.E("TWS", "下载文件内容为空 : " + request.getBookId() + "_" + request.getChapterId());
                return;
            }

            List parseResult = null;
            try {
                // dataType 0 parses as TwsSegment; any other value parses as TwsParagraph.
                if (request.dataType == 0) {
                    parseResult = JSON.parseArray(content, TwsSegment.class);
                } else {
                    parseResult = JSON.parseArray(content, TwsParagraph.class);
                }
            } catch (Throwable t) {
                // a parse failure leaves the result null and is reported below
            }
            // An empty array is reported the same as unparseable content, with code 5.
            if (parseResult == null || parseResult.isEmpty()) {
                file.delete();
                notifyError(5, "文件解析失败");
                LOG.E("TWS", "文件解析失败 " + request.getBookId() + "_" + request.getChapterId() + ": " + parseResult);
                return;
            }

            notifySuccess(parseResult);
            // stopCache is reached only after a successful dispatch, and only if the manager is
            // still reachable.
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().stopCache();
            }
        }

        private void notifyError(int errorCode, String msg) {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().notifyError(request, errorCode, msg);
            }
        }

        private void notifySuccess(List list) {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().dispatchDataList(request, list);
            }
        }
    }
}
