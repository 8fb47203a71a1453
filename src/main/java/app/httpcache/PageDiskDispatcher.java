/*
 * Runs a background worker that drains a blocking queue of cache requests and answers each one
 * from a disk cache when it can, otherwise by calling the request's own fetch. For each request,
 * run sets the store and looks up the entry by file path. It then decodes the entry as text or
 * passes its raw bytes, and either delivers the result through the request's callback with a Cache
 * origin or calls fetch. The loop runs until an interrupt arrives after requestStop has set the
 * quit flag.
 */
package app.httpcache;

import android.os.Process;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import java.util.concurrent.BlockingQueue;

public class PageDiskDispatcher extends Thread {
    /**
     * Read only when take() is interrupted, so setting it alone does not end the loop.
     */
    public boolean bQuit;
    public final BlockingQueue<CacheRequest> queue;
    /**
     * Each dispatcher builds its own DiskCache, and every request it handles is pointed at that
     * instance.
     */
    public final DiskCache diskCache;

    public PageDiskDispatcher(BlockingQueue<CacheRequest> queue) {
        super("Thread-PageDiskDispatcher");
        this.queue = queue;
        diskCache = new DiskCache();
    }

    /**
     * Sets the flag only; the thread must also be interrupted while blocked in take() for run to
     * return.
     */
    public void requestStop() {
        this.bQuit = true;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            try {

                // Blocks until a request is queued; an interrupt here goes to the
                // InterruptedException branch below.
                final CacheRequest request = queue.take();
                if (request == null || request.isCancelled()) {
                    continue;
                }
                request.setStore(diskCache);

                // The request now stores into this dispatcher's cache; the lookup uses its
                // filePath.
                final CacheItem entry = diskCache.get(request.filePath);
                if (entry == null) {
                    //缓存不存在
                    request.fetch();
                    continue;
                }
                // Requests with saving turned off skip the cached entry even when one exists.
                if (!request.saveEnabled) {
                    request.fetch();
                    continue;
                }

                Object result;
                if (request.responseType == HttpCacheResponseType.Strings) {
                    result = readCacheString(entry);
                } else {
                    result = entry.data;
                }

                // Expiry is checked only when readEnabled is set; otherwise an expired entry is
                // still served.
                if (request.readEnabled && entry.isHardExpired()) {
                    request.fetch();
                    continue;
                }
                // Checked again because the request may have been cancelled while the entry was
                // being decoded.
                if (request.isCancelled()) {
                    continue;
                }
                if (result != null) {
                    dispatchResult(request, result);
                    continue;
                }

                // Reached when result is null, for example a non-string response whose entry holds
                // no data.
                request.fetch();
            } catch (InterruptedException e) {
                LOG.E("log", e.getMessage());
                if (bQuit) {
                    return;
                }

            } catch (RuntimeException e) {
                // A runtime error from one request is logged and the loop moves on to the next
                // request.
                LOG.E("log", String.valueOf(e));
            }
        }
    }

    /**
     * Gunzips the body when the headers mark it as gzip, then decodes it with the header charset;
     * any failure yields "", which is non-null and so is still dispatched as the result.
     */
    private Object readCacheString(CacheItem entry) {
        Object stringData = "";
        try {
            boolean isGzip = IoUtils.isGzip(entry.headers);
            LOG.I("HttpChannelCache", "Cache By Disk isGzip" + isGzip);
            byte[] es = entry.data;
            if (isGzip) {
                es = IoUtils.gunzip(entry.data);
            }
            String charset = IoUtils.getCharset(entry.headers);
            stringData = new String(es, charset);
        } catch (Exception e) {
        }
        return stringData;
    }

    private void dispatchResult(final CacheRequest request, Object result) {
        CacheCallback callback = request.getCallback();
        if (callback == null) {
            return;
        }

        try {
            // Throwing here sends control to the Error path below instead of delivering a null
            // result.
            if (result == null) {
                throw new NullPointerException("---Result is Null---");
            }

            callback.onResult(request, request.responseType,
                    result, UIHttpCacheEventListener.From.Cache);
        } catch (Exception e) {
            // A failure in the first onResult call, including one thrown by the callback itself,
            // is reported once more as an Error with a null result.
            callback.onResult(request, HttpCacheResponseType.Error, null,
                    UIHttpCacheEventListener.From.Cache);
        }
    }
}
