/*
 * Loads cartoon page bitmaps on one background worker thread. Callers hand pages to loadPage.
 * enqueuePage answers from the shared bitmap cache when it can; otherwise it records the page in
 * pendingPages by its path and puts it on a priority queue. PageWorker takes each page and either
 * reads it from a chapter paint file on disk through a cartcore, or waits for network permission
 * on the static downloadLock, downloads it and decodes it after a DRM check. Decoded bitmaps go
 * into the cache, and pages whose priority passes CartoonBookHelper.isTypeNineOrEleven get a
 * result or failure message through APP.
 */
package zalverel.cartoon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.vellelor.cata.bkyd.R;
import com.google.webp.libwebpJNI;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.cache2.BitmapMemoryCache;
import zalverel.drm.DrmPathHelper;
import app.quavinix.PaintPage;
import app.util2.BitmapUtils;
import app.util2.StringUtils;

import java.util.LinkedHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class CartoonPageLoader {

    /**
     * Values of downloadState. NORMAL makes waitForNetwork post the prompt message when the alert
     * setting is on, READY lets non-Wi-Fi downloads go ahead, and BLOCKED refuses them.
     * setDownloadAllowed chooses READY or BLOCKED.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY  = 1;
    public static final int STATE_BLOCKED = 2;

    /*0 for normal,1 for ready,2 for blocked*/
    public int downloadState = STATE_NORMAL;
    /**
     * Static, so one lock and its success flag are shared by every loader instance.
     * waitForNetwork, setDownloadAllowed, the worker's download wait and release all synchronize
     * on it.
     */
    public static final PaintPage.Completion downloadLock = new PaintPage.Completion();
    /**
     * Static callback reused by decodePage, which resets it before each decode. release resets it
     * and wakes any thread waiting on it.
     */
    public static final PaintLoader.LoadCallback decodeState = new PaintLoader.LoadCallback();

    /**
     * Pages waiting for the worker, taken in the order given by PaintPage's own ordering.
     */
    public final PriorityBlockingQueue<PaintPage> pageQueue;
    /**
     * Pages queued or in progress, keyed by page path, so enqueuePage never queues a path twice.
     * The worker removes the entry once it is done with the page.
     */
    public final LinkedHashMap<String, PaintPage> pendingPages;

    public final PageWorker pageWorker;
    public BitmapMemoryCache bitmapCache;
    /**
     * Set by release and cleared by start. The worker checks it before each take and after each
     * blocking step, and returns from its loop when it is set.
     */
    public boolean stopped;
    public DiskCacheCleaner cacheThread;

    public static PaintPage.Completion getDownloadLock() {
        return downloadLock;
    }

    /**
     * Reads the shared lock's success flag, which the worker checks right after waitForNetwork to
     * decide whether to download.
     */
    public static final boolean isDownloadAllowed() {
        return downloadLock.success;
    }

    public static PaintLoader.LoadCallback getDecodeState() {
        return decodeState;
    }

    /**
     * These static accessors and forwarders let the inner PageWorker reach loader state and
     * private methods through an explicit instance.
     */
    public static boolean isStopped(CartoonPageLoader loader) {
        return loader.stopped;
    }

    public static BitmapMemoryCache getBitmapCache(CartoonPageLoader loader) {
        return loader.bitmapCache;
    }

    public static DiskCacheCleaner getCacheThread(CartoonPageLoader loader) {
        return loader.cacheThread;
    }

    public static PriorityBlockingQueue getPageQueue(CartoonPageLoader loader) {
        return loader.pageQueue;
    }

    /**
     * Uses the image loader's memory cache, so pages share it with other image loading. The worker
     * is started last, after the queue and pending map exist, because its loop takes from the
     * queue at once.
     */
    public CartoonPageLoader() {
        bitmapCache = VolleyLoader.getInstance().getImageLoader().getCache();
        cacheThread = new DiskCacheCleaner();
        cacheThread.start();
        pageQueue = new PriorityBlockingQueue<PaintPage>();
        pendingPages = new LinkedHashMap<String, PaintPage>();
        pageWorker = new PageWorker();
        pageWorker.start();
    }

    /**
     * Checks the RIFF tag in bytes 0-3 and the WEBP tag in bytes 8-11. Bytes 4-7 hold the RIFF
     * size and are not checked. Null arrays and arrays of 12 bytes or fewer are rejected.
     */
    private final boolean isWebpData(byte[] data) {
        if (data != null && data.length > 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') {
            return true;
        }
        return false;
    }

    public static Bitmap callDecodeBitmap(CartoonPageLoader loader, byte[] data, int offsets, int lengths, String tag) {
        return loader.decodeBitmap(data, offsets, lengths, tag);
    }

    /**
     * Decodes one page image with libwebp for WebP data and BitmapFactory otherwise, returning
     * null for a zero length or a failed decode.
     */
    private final Bitmap decodeBitmap(byte[] data, int offsets, int lengths, final String tag) {
        Bitmap localBitmap = null;
        if (lengths == 0) {
            return null;
        }
        try {
            // The WebP path reads from index 0 and ignores offsets. Every caller here passes 0, so
            // both paths see the same bytes.
            if (isWebpData(data)) {
                int[] width = new int[1], height = new int[1];
                // Width and height come back through one-element arrays filled by the native call.
                libwebpJNI.webPGetInfo(data, lengths, width, height);
                localBitmap = Bitmap.createBitmap(width[0], height[0], Bitmap.Config.RGB_565);
                // First tries decoding straight into the RGB_565 bitmap. On failure that bitmap is
                // recycled, and the RGBA decode below builds a new one from its pixel array.
                boolean sucess = libwebpJNI.webPDecodeRGB565ToBitmap(data, lengths, width, height, localBitmap);
                if (!sucess) {
                    if (!BitmapUtils.isBitmapInvalid(localBitmap)) {
                        localBitmap.recycle();
                    }
                    localBitmap = null;
                    //try to use RGBA
                    int[] retData = libwebpJNI.webPDecodeRGBA(data, lengths, width, height);
                    if (retData != null && retData.length > 0) {
                        // The fallback is also stored as RGB_565, two bytes per pixel. An 800 by
                        // 1200 page therefore takes 1,920,000 bytes either way.
                        localBitmap = Bitmap.createBitmap(retData, width[0], height[0], Bitmap.Config.RGB_565);
                    }
                }
            } else {
                BitmapFactory.Options opts = CartoonBookHelper.getDecodeOptions();
                // Non-WebP bytes use the shared decode options from CartoonBookHelper and honour
                // offsets.
                localBitmap = BitmapFactory.decodeByteArray(data, offsets, lengths, opts);
            }
            final boolean adjustContrast = ConfigMgr.getInstance().getReadConfig().mEnableBitmapEdger;
        } catch (OutOfMemoryError e) {
            final Activity activity = APP.getCurrActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(APP.getResources().getString(R.string.low_memory_tip));
                        activity.finish();
                    }
                });
            }
        } catch (Throwable tr) {
            LOG.e(tr);
        }
        return localBitmap;
    }

    public static Bitmap callDecodeRegion(CartoonPageLoader loader, PaintPage info, byte[] data, int offsets,
            int lengths, String tag) {
        return loader.decodeRegion(info, data, offsets, lengths, tag);
    }

    /**
     * Decodes one rectangle for cartoon-line pages: left 0, top paintHead.pageHeight, right
     * paintHead.pageHeightValue, bottom paintHead.pageWidth. Values 400, 800 and 1000 give a
     * region 800 wide and 600 tall that starts 400 pixels down. Data is read from index 0 for
     * lengths bytes, and offsets is not used.
     */
    private final Bitmap decodeRegion(PaintPage info, byte[] data, int offsets, int lengths, final String tag) {
        BitmapRegionDecoder api = null;
        Bitmap bitmap = null;
        try {
            api = BitmapRegionDecoder.newInstance(data, 0, lengths, false);
            Rect tempRect = new Rect(0, info.paintHead.pageHeight, info.paintHead.pageHeightValue,
                    info.paintHead.pageWidth);
            bitmap = api.decodeRegion(tempRect, null);
        } catch (Exception e) {
            LOG.e(e);
        } catch (Throwable t) {
            if (VolleyLoader.getInstance().getImageLoader() != null) {
                VolleyLoader.getInstance().getImageLoader().onLowMemory();
            }
        } finally {
            // Each call creates its own decoder, so it is recycled here on success and failure
            // alike.
            if (api != null) {
                if (!api.isRecycled()) {
                    api.recycle();
                }
            }
        }
        return bitmap;
    }

    public static void forwardDrmError(CartoonPageLoader loader, int chapterId, CartoonDownloadResult res, int payStatus) {
        loader.notifyDrmError(chapterId, res, payStatus);
    }

    /**
     * Only result code 20708 is forwarded. The message carries the chapter id, pay status, error
     * text, and the DRM status in a bundle under KEY_DRM_STATUS. It is dropped when there is no
     * current handler.
     */
    private void notifyDrmError(int chapterId, CartoonDownloadResult res, int payStatus) {
        if (20708 == res.mCode) {
            Handler hld = APP.getCurrHandler();
            if (hld != null) {
                Message msg = hld.obtainMessage();
                msg.what = 412;
                msg.arg1 = chapterId;
                msg.arg2 = payStatus;
                msg.obj = res.mErrorStr;

                Bundle bundle = new Bundle();
                bundle.putInt("KEY_DRM_STATUS", res.mStatus);
                msg.setData(bundle);

                hld.sendMessage(msg);
            }
        }
    }

    /**
     * Builds the page from the owner's book and chapter ids plus the head's page id, order index
     * and name. The page is returned even when enqueuePage served it from the cache and never
     * queued it.
     */
    public PaintPage loadPage(CartoonPaintHead.Page head, String url, int priority) {
        PaintPage page = new PaintPage(url, head.owner.mBookId, head.owner.mChapID, head.pageId, head.orderIndex, priority,
                head.pageName);
        page.paintHead = head;
        enqueuePage(page);
        return page;
    }

    /**
     * Drops pending and queued pages together under the pendingPages lock. A page the worker has
     * already taken keeps running.
     */
    public void clear() {
        synchronized (pendingPages) {
            pendingPages.clear();
            pageQueue.clear();
        }
    }

    public void release() {
        // The flag is set first, so every wake-up below finds the worker stopped.
        stopped = true;
        try {
            // an empty page wakes the worker blocked on the queue
            enqueuePage(new PaintPage("", "", 0, 0, 0, 0, ""));
            // Resets and wakes any thread waiting on the shared lock, either in waitForNetwork or
            // in the worker's download wait, so the worker sees stopped and returns.
            synchronized (downloadLock) {
                downloadLock.reset();
                downloadLock.notifyAll();
            }
            synchronized (decodeState) {
                decodeState.reset();
                decodeState.notifyAll();
            }
            synchronized (pendingPages) {
                pendingPages.clear();
            }
            if (cacheThread != null) {
                cacheThread.shutdown();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Records the prompt answer under the lock: success takes the answer and downloadState becomes
     * READY or BLOCKED. Later mobile-network pages then skip the prompt until the state is reset.
     * notify wakes one thread waiting in waitForNetwork.
     */
    public final void setDownloadAllowed(boolean allowed) {
        synchronized (downloadLock) {
            downloadLock.success = allowed;

            if (allowed) {
                downloadState = STATE_READY;
            } else {
                downloadState = STATE_BLOCKED;
            }

            downloadLock.notify();
        }
    }

    public final void recoverFromError() {
        // Returns a refused state to NORMAL so the next mobile download asks again. A READY state
        // is kept.
        if (downloadState == STATE_BLOCKED) {
            downloadState = STATE_NORMAL;
        }
    }

    public final void resetState() {
        downloadState = STATE_NORMAL;
    }

    /**
     * Lets the loader take pages for a newly opened book, asking again before mobile downloads.
     */
    public void start() {
        stopped = false;
        resetState();
    }

    public final void waitForNetwork() {
        // Decides under the lock whether the worker may download. With no network the lock is
        // reset, on Wi-Fi it is completed, and on any other network downloadState decides.
        synchronized (downloadLock) {
            int i = Device.getNetType();
            if (i == DeviceInfor.NET_TYPE_NONE) {
                downloadLock.reset();
            } else if (i == DeviceInfor.NET_TYPE_WIFI) {
                downloadLock.complete();
            } else if (downloadState == STATE_READY) {
                downloadLock.complete();
            } else if (downloadState == STATE_BLOCKED) {
                downloadLock.reset();
            } else if (downloadState == STATE_NORMAL) {
                // When the alert is on, success is cleared, message 910025 is posted to the
                // current handler one second later, and the thread waits. wait releases the lock,
                // so setDownloadAllowed can enter, set success and notify. Without a handler
                // nothing can answer, so the lock is reset instead.
                if (CartoonHelper.isCartoonNetAlertEnabled()) {
                    downloadLock.success = false;
                    try {
                        Handler hld = APP.getCurrHandler();
                        if (hld != null) {
                            hld.sendEmptyMessageDelayed(910025, 1000L);
                            downloadLock.wait();
                        } else {
                            downloadLock.reset();
                        }
                    } catch (InterruptedException e) {
                        LOG.e(e);
                    }
                } else {
                    // With the alert off, mobile downloads go ahead without asking.
                    downloadLock.complete();
                }
            }
        }
    }

    public static void callPutBitmapToCache(CartoonPageLoader loader, String key, Bitmap bitmap) {
        loader.putBitmapToCache(key, bitmap);
    }

    /**
     * Synchronized on the cache object. Invalid bitmaps and keys rejected by
     * StringUtils.isNullString are skipped, so a failed decode leaves the cache unchanged.
     */
    private void putBitmapToCache(String key, Bitmap bitmap) {
        synchronized (bitmapCache) {
            if (!BitmapUtils.isBitmapInvalid(bitmap) && !StringUtils.isNullString(key)) {
                bitmapCache.put(key, bitmap);
            }
        }
    }

    /**
     * Keeps the first page stored for a path; a later page with the same path does not replace it.
     */
    private void addPending(PaintPage page) {
        final String key = page == null ? "" : page.getPagePath();
        synchronized (pendingPages) {
            if (!pendingPages.containsKey(key)) {
                pendingPages.put(key, page);
            }
        }
    }

    public static void removePendingPage(CartoonPageLoader loader, String key) {
        loader.removePending(key);
    }

    private void removePending(String key) {
        synchronized (pendingPages) {
           pendingPages.remove(key);
        }
    }

    private void enqueuePage(PaintPage page) {
        final String key = page == null ? "" : page.getPagePath();
        if (page == null) {
            return;
        }
        Bitmap bitmap = null;
        // The lookup is repeated once when the first result is invalid.
        bitmap = bitmapCache.get(key);
        if (BitmapUtils.isBitmapInvalid(bitmap)) {
            bitmap = bitmapCache.get(key);
        }
        // A cached bitmap ends the request without queuing. Pages failing isTypeNineOrEleven get
        // nothing; others receive the bitmap at once in message 910015.
        if (!BitmapUtils.isBitmapInvalid(bitmap)) {
            if (!CartoonBookHelper.isTypeNineOrEleven(page.priority)) {
                return;
            }
            CartoonDownloadResult res = new CartoonDownloadResult(page.bookId, page.chapterId, page.pageIndex);
            res.mBitmap = bitmap;
            APP.sendMessage(910015, res);
            return;
        }
        // A new path is recorded and queued. For a path already pending, the existing page takes
        // the new priority and a fresh timestamp only when the two differ and the new priority
        // passes isTypeNineOrEleven. A repeat request with a failing priority therefore leaves the
        // pending page unchanged.
        if (!pendingPages.containsKey(key)) {
            addPending(page);
            pageQueue.add(page);
        } else {
            PaintPage pp = pendingPages.get(key);
            if (null != pp) {
                if(pp.priority != page.priority && CartoonBookHelper.isTypeNineOrEleven(page.priority)){
                    pp.setPriority(page.priority);
                    pp.updateTimestamp();
                }
            }
        }
    }

    /**
     * Single thread that handles pages one at a time. retryCount bounds the DRM retries for the
     * current page and is reset for each page.
     */
    public class PageWorker extends Thread {
        public int retryCount;

        public PageWorker() {
            super("---Cartoon PageWork Thread");
        }

        @Override
        public void run() {
            PaintPage page = null;
            while (true) {
                try {
                    if (isStopped(CartoonPageLoader.this)) {
                        return;
                    }
                    // Blocks until a page arrives. The page release enqueues has a blank book id
                    // and chapter id 0, so the condition below sends it to the else branch, where
                    // the stopped check ends the thread.
                    page = pageQueue.take();
                    if (page == null || !StringUtils.isBlank(page.bookId) || page.chapterId != 0) {
                        // The shared lock is reset for each page so a previous page's result is
                        // not reused.
                        getDownloadLock().reset();
                        retryCount = 0;
                        final String key = page.getPagePath();
                        Bitmap bitmap = getBitmapCache(CartoonPageLoader.this).get(key);
                        if (BitmapUtils.isBitmapInvalid(bitmap)) {
                            bitmap = getBitmapCache(CartoonPageLoader.this).get(key);
                        }
                        if (BitmapUtils.isBitmapInvalid(bitmap)) {
                            // A paint file for the whole chapter on disk means the page is read
                            // through cartcore with no download. continue still runs the finally
                            // block, which clears the pending entry.
                            if (FILE.isExist(PATH.getPaintPath(page.bookId, String.valueOf(page.chapterId)))) {
                                loadCachedPage(page);
                                continue;
                            } else if (page != null) {
                                // With no local copy of the page, download permission is asked
                                // first. A refusal sends failure message 910016 for pages passing
                                // isTypeNineOrEleven and moves on to the next page.
                                if (!FILE.isExist(page.getLocalPath())) {
                                    waitForNetwork();

                                    if (!isDownloadAllowed()) {
                                        if (CartoonBookHelper.isTypeNineOrEleven(page.priority)) {
                                            APP.sendMessage(910016, new CartoonDownloadResult(page.bookId, page.chapterId, page.pageIndex));
                                        }
                                        continue;
                                    }
                                    if (!isStopped(CartoonPageLoader.this)) {
                                        getDownloadLock().reset();
                                        // The page gets the shared lock as its completion, and the
                                        // worker waits on that lock below until done is set.
                                        page.setCompletion(getDownloadLock());
                                        page.download();
                                    } else {
                                        return;
                                    }
                                } else {
                                    // For a page file already on disk, the lock is completed
                                    // directly with no download.
                                    getDownloadLock().complete();
                                }

                                synchronized (getDownloadLock()) {
                                    // Checking done first avoids waiting when the download
                                    // finished before the worker took the lock.
                                    if (!getDownloadLock().done) {
                                        getDownloadLock().wait();
                                    }
                                }

                                if (!isStopped(CartoonPageLoader.this)) {
                                    if (getDownloadLock().success) {
                                        // A successful download queues a disk-cache cleaning task
                                        // and decodes the page's bytes. A failed one sends the
                                        // failure message.
                                        getCacheThread(CartoonPageLoader.this).enqueue(new DiskCacheCleaner.CleanTask());
                                        decodePage(page, page.readBytes());
                                    } else {
                                        sendPageFailed(page);
                                    }
                                } else {
                                    return;
                                }
                            }
                        } else {
                            LOG.I("LOG", "onPageFinish Cache:" + key);
                            // A bitmap cached after the page was enqueued is sent as is.
                            sendPageCached(page, bitmap);
                        }
                    } else if (isStopped(CartoonPageLoader.this)) {
                        return;
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the thread only after release; otherwise the loop goes on.
                    if (isStopped(CartoonPageLoader.this)) {
                        return;
                    }
                } finally {
                    final PaintPage pg = page;
                    if(pg != null){
                        // The pending entry is removed for every page taken, whichever branch ran,
                        // so the same path can be requested again.
                        removePending(pg.getPagePath());
                    }
                }
            }
        }

        /**
         * Reads a page from the chapter's local paint file. When the shared cartcore is not yet
         * verified, the DRM token is checked through openBook first.
         */
        private void loadCachedPage(final PaintPage page) {
            final String cacheChpId = CartoonBookController.CartCache.buildCartKey(page.bookId, page.chapterId, false);
            // cartcore objects are shared through CartCache under the non-online key. A new one
            // gets its DRM token only at creation.
            cartcore cart = CartoonBookController.CartCache.getCart(cacheChpId);
            if (cart == null) {
                cart = new cartcore(PATH.getPaintPath(page.bookId, String.valueOf(page.chapterId)));
                CartoonBookController.CartCache.putCart(cacheChpId, cart);
                String drmToken = DrmPathHelper.getDrmToken(Integer.parseInt(page.bookId), page.chapterId);
                cart.setToken(drmToken);
            }

            CartoonDownloadResult res = new CartoonDownloadResult(page.bookId, page.chapterId, page.pageIndex);
            // retryCount starts at 0 for each page, so the first call and one recursive retry get
            // through. A third call, with retryCount 2, sends the failure message instead.
            if (retryCount > 1) {
                if (CartoonBookHelper.isTypeNineOrEleven(page.priority)) {
                    APP.sendMessage(910016, res);
                }
                return;
            }
            retryCount++;
            /**如果还未通过验证，再通过openbook验证*/
            if (!cart.isTokenStatus()) {
                int retCode = cart.openBook();
                PaintLoader.LoadCallback callback = new PaintLoader.LoadCallback();
				/*处理正常情况*/
                switch (retCode) {
                    case 0:
                        callback.result = 1;
                        break;
                    case 405:
                        new PaintLoader(page.bookId, page.chapterId, false, callback).startDownload();
                        break;
                    case 406:
                        new PaintLoader(page.bookId, page.chapterId, false, callback).refreshDrmToken();
                        break;
                    case 407:
                        new PaintLoader(page.bookId, page.chapterId, true, callback).startDownload();
                        break;
                    case 408:
                        callback.result = 5;
                        break;
                    default:
                        break;
                }
                res.mCode = callback.code;
                res.mErrorStr = callback.errorMsg;
                res.mStatus = callback.status;
                // Result 1 marks the cart verified. Results 2 and 3 reload the token and retry
                // through recursion, bounded by retryCount. Result 4 forwards the DRM error and
                // then also sends the failure, and result 5 sends only the failure.
                switch (callback.result) {
                    case 1:
                        cart.setTokenStatus(true);
                        break;
                    case 2:
                    case 3:
                        String drmToken = DrmPathHelper.getDrmToken(Integer.parseInt(page.bookId), page.chapterId);
                        cart.setToken(drmToken);
                        loadCachedPage(page);
                        return;
                    case 4:
                        forwardDrmError(CartoonPageLoader.this, page.chapterId, res, callback.payStatus);
                        // falls through to the failure message
                    case 5:
                        if (CartoonBookHelper.isTypeNineOrEleven(page.priority)) {
                            APP.sendMessage(910016, res);
                        }
                        break;
                    default:
                        break;
                }
            }
            /*开始图片解码和显示*/
            Bitmap bitmap = null;
            if (cart.isTokenStatus()) {
                int fileType = page.fileType;
                if (fileType == 0) {
                    // A fileType of 0 falls back to a 512000-byte buffer. The size getImageData
                    // returns is the length that gets decoded.
                    fileType = 512000;
                }
                byte[] buffer = new byte[fileType];
                //cartcore is non-thread-safe clz
                synchronized (cartcore.class) {
                    // Cartoon-line pages are looked up by paintHead.pageScale and cut to a region.
                    // Other pages are looked up by pageIndex and decoded whole.
                    if (page.paintHead.owner.isCartoonLine()) {
                        final int pgSize = cart.getImageData(page.paintHead.pageScale, fileType, buffer);
                        bitmap = decodeRegion(page, buffer, 0, pgSize, page.tag);
                    } else {
                        final int pgSize = cart.getImageData(page.pageIndex, fileType, buffer);
                        bitmap = decodeBitmap(buffer, 0, pgSize, page.tag);
                    }
                }
                // The bitmap is cached even for pages that get no message. The result message
                // carries whatever the decode returned, possibly null.
                putBitmapToCache(page.getPagePath(), bitmap);
                if (CartoonBookHelper.isTypeNineOrEleven(page.priority)) {
                    res.mBitmap = bitmap;
                    sendPageResult(page, res);
                }
            }
        }

        private void sendPageFailed(PaintPage page) {
            if (CartoonBookHelper.isTypeNineOrEleven(page.priority)) {
                APP.sendMessage(910016, new CartoonDownloadResult(page.bookId, page.chapterId, page.pageIndex));
            }
        }

        /**
         * Used when the worker finds a cached bitmap. It applies the same priority gate as the
         * other messages.
         */
        private void sendPageCached(PaintPage page, Bitmap mLastBm) {
            if (CartoonBookHelper.isTypeNineOrEleven(page.priority)) {
                CartoonDownloadResult res = new CartoonDownloadResult(page.bookId, page.chapterId, page.pageIndex);
                res.mBitmap = mLastBm;
                APP.sendMessage(910015, res);
            }
        }

        private void sendPageResult(PaintPage page, CartoonDownloadResult res) {
            if (CartoonBookHelper.isTypeNineOrEleven(page.priority)) {
                APP.sendMessage(910015, res);
            }
        }

        /**
         * Decodes downloaded bytes after the online DRM check. Retry bound and result handling
         * match loadCachedPage, but it uses the online CartCache key, the shared decodeState
         * callback and decodeOnlinePage.
         */
        private void decodePage(PaintPage page, byte[] data) {
            LOG.I("LOG", "onPageFinish:" + page.pageIndex + " FeeType:" + page.priority);
            final CartoonDownloadResult res = new CartoonDownloadResult(page.bookId, page.chapterId, page.pageIndex);
            if (retryCount > 1) {
                if (CartoonBookHelper.isTypeNineOrEleven(page.priority)) {
                    APP.sendMessage(910016, res);
                }
                return;
            }
            retryCount++;
            final String cacheChpId = CartoonBookController.CartCache.buildCartKey(page.bookId, page.chapterId, true);
            cartcore cart = CartoonBookController.CartCache.getCart(cacheChpId);
            if (cart == null) {
                cart = new cartcore(PATH.getPaintPath(String.valueOf(page.bookId), String.valueOf(page.chapterId)));
                CartoonBookController.CartCache.putCart(cacheChpId, cart);
            }

            try {
                // The token is set on every call, not only when the cart is created. A parseInt
                // failure on a non-numeric book id lands in the catch below.
                String drmToken = DrmPathHelper.getDrmToken(Integer.parseInt(page.bookId), page.chapterId);
                cart.setToken(drmToken);
                String localPath = page.getPagePath();
                int ret = cart.decodeOnlinePage(Integer.parseInt(page.bookId), page.chapterId, data);
                PaintLoader.LoadCallback callback = getDecodeState();
                // The shared callback is reset so results from an earlier page do not carry into
                // this one.
                callback.reset();
				/*处理正常情况*/
                switch (ret) {
                    case 0:
                        callback.result = 1;
                        break;
                    case 405:
                        new PaintLoader(page.bookId, page.chapterId, false, callback).startDownload();
                        break;
                    case 406:
                        new PaintLoader(page.bookId, page.chapterId, false, callback).refreshDrmToken();
                        break;
                    case 407:
                        new PaintLoader(page.bookId, page.chapterId, true, callback).startDownload();
                        break;
                    case 408:
                        callback.result = 5;
                        break;
                    default:
                        break;
                }
                res.mCode = callback.code;
                res.mErrorStr = callback.errorMsg;
                res.mStatus = callback.status;
                switch (callback.result) {
                    case 1:
                        cart.setTokenStatus(true);
                        Bitmap localBitmap = null;
                        if (page.paintHead.owner.isCartoonLine()) {
                            // The image is decoded from the same data array passed to
                            // decodeOnlinePage, not read back from the cart.
                            localBitmap = decodeRegion(page, data, 0, data.length, page.tag);
                        } else {
                            localBitmap = decodeBitmap(data, 0, data.length, page.tag);
                        }

                        putBitmapToCache(page.getPagePath(), localBitmap);
                        res.mBitmap = localBitmap;
                        sendPageResult(page, res);
                        break;
                    case 2:
                    case 3:
                        // Unlike loadCachedPage, the retry reuses the token fetched before
                        // decodeOnlinePage instead of fetching it again.
                        cart.setToken(drmToken);
                        decodePage(page, data);
                        return;
                    case 4:
                        forwardDrmError(CartoonPageLoader.this, page.chapterId, res, callback.payStatus);
                        // falls through to the failure message
                    case 5:
                        if (CartoonBookHelper.isTypeNineOrEleven(page.priority)) {
                            APP.sendMessage(910016, res);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any exception sends the failure message for pages passing the priority check,
                // then is logged.
                if (CartoonBookHelper.isTypeNineOrEleven(page.priority)) {
                    APP.sendMessage(910016, res);
                }
                LOG.e(e);
            }
        }
    }
}
