/*
 * Loads one chapter's data from its cache file and hands the parsed list to a weakly held
 * BookDataManager, or tells the manager to fall back. run checks, in order, that the file exists,
 * is non-empty, parses as a JSON array of the type chosen by request.dataType, and, when online,
 * is younger than CACHE_EXPIRY_MS. The first check that fails ends the run with onFileLoadFailed,
 * after deleting the file in all but the missing-file case. Whenever the manager has been
 * collected, its callbacks are skipped.
 */
package app.download;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.util2.NetworkUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class CacheFileRunnable<T> implements Runnable {

    // 缓存文件默认一天过期
    public static final long CACHE_EXPIRY_MS = 24 * 60 * 60 * 1000;

    /**
     * Weak so a pending task never keeps the manager alive; each use calls get() again because the
     * referent can be cleared at any point.
     */
    public WeakReference<BookDataManager> listenerRef;
    public TwsRequest request;

    public CacheFileRunnable(BookDataManager listener, @NonNull TwsRequest request) {
        listenerRef = new WeakReference<>(listener);
        this.request = request;
    }

    @Override
    public void run() {
        if (listenerRef == null || listenerRef.get() == null) {
            return;
        }
        BookDataManager dataManager = listenerRef.get();
        String bookId = request.getBookId();
        File cacheFile = dataManager.getCachedFile(bookId, request.getChapterId());
        if (cacheFile == null || !cacheFile.exists()) {
            // 缓存文件不存在
            LOG.D("TWS", "FromFileRunnable    缓存文件不存在");
            fallbackToNetwork();
            return;
        }
        String content = FILE.read(cacheFile);
        if (TextUtils.isEmpty(content)) {
            LOG.D("TWS", "FromFileRunnable    缓存文件内容为空1");
            cacheFile.delete();
            fallbackToNetwork();
            return;
        }
        List parseResult = null;
        try {
            // dataType 1 parses as TwsParagraph; every other value parses as TwsSegment.
            if (request.dataType == 1) {
                parseResult = JSON.parseArray(content, TwsParagraph.class);
            } else {
                parseResult = JSON.parseArray(content, TwsSegment.class);
            }
        } catch (Throwable t) {
            // a parse failure leaves the result null and is handled below
        }
        if (parseResult == null || parseResult.isEmpty()) {
            LOG.D("TWS", "FromFileRunnable    缓存文件内容为空2");
            cacheFile.delete();
            fallbackToNetwork();
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Age is checked only when a network is available. Offline, a cache of any age is served.
        // Online, a file 86,400,000 ms old or older is deleted.
        if (NetworkUtil.isNetworkAvailable() && currentTime - cacheFile.lastModified() >= CACHE_EXPIRY_MS) {
            LOG.D("TWS", "FromFileRunnable    缓存文件过期");
            cacheFile.delete();
            fallbackToNetwork();
            return;
        }

        // Checked again because the manager may have been collected while the file was read and
        // parsed.
        if (listenerRef != null && listenerRef.get() != null) {
            LOG.D("TWS", "FromFileRunnable    缓存文件获取成功");
            listenerRef.get().dispatchDataList(request, parseResult);
        }
    }

    private void fallbackToNetwork() {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onFileLoadFailed(request);
        }
    }

}
