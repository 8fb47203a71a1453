/*
 * Supplies chapter data for reading (dataType 0) and listening (dataType 1) for one book pair
 * (bookId, audioBookId). It looks first in a per-type in-memory LRU map, then hands the request to
 * CacheFileRunnable on a background executor for the local file step, and falls back to a server
 * request through HttpChannel with LinkFetchListener. startDownload queues a write of
 * bookId_chapterId.json through DownloadQueue. dispatchDataList takes parsed lists, stores them in
 * memory and forwards them to the single DataListener. Each request's dataType picks the memory
 * cache, the error callback and the server resource type.
 */
package app.download;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.LruCache;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import app.util2.LruFileCache;
import app.util2.NetworkUtil;

import zalverel.task.TaskExecutor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 阅读器和听书数据管理器
 * 文件名规范：bookId_chapterId.json
 */
public class BookDataManager {
    /**
     * Tag for every debug line; loadAudioData writes the same literal "TWS" directly.
     */
    public static final String TAG = "TWS";
    public static final int INVALID_ID = -1;
    /**
     * 启动下载失败
     */
    public static final int ERROR_STAR_DOWNLOAD = 3;
    /**
     * 参数有误，书ID无效或者 chapterId 小于 0.
     */
    public static final int ERROR_PARAM = 4;
    /**
     * 获取的数据为空
     */
    public static final int ERROR_EMPTY_DATA = 5;
    public static final int ERROR_PARSE = 6;

    /**
     * getCachedList keeps no map for this value and returns null for it, and notifyError sends it
     * to onAudioError.
     */
    public static final int TYPE_BOOK = 2;
    /**
     * Capped at 100 files or 25 MB. release sets it to null and nothing rebuilds it, so
     * getCachedFile then returns null.
     */
    public LruFileCache cacheStore; // 本地文件缓存
    public String bookId;// 书ID 阅读好书的ID
    public String audioBookId;// TWS的ID
    public DataListener listener;
    /**
     * Created on first put; LruCache counts each entry as one, so CACHE_CAPACITY keeps the three
     * most recently used chapters per type.
     */
    public LruCache<Integer, List<TwsSegment>> readCache; // 键值对 key 是章节
    public LruCache<Integer, List<TwsParagraph>> audioCache; // 键值对 key 是章节

    public static final int CACHE_CAPACITY = 3;
    public DownloadQueue downloader;

    public static final int TYPE_AUDIO = 1;


    /**
     * Optional. Every notify method checks it for null, so a manager built without a listener
     * drops results and errors silently.
     */
    public interface DataListener {
        void onAudioDataLoaded(TwsRequest request, List<TwsParagraph> paragraphs);

        void onReadDataLoaded(TwsRequest request, List<TwsSegment> segments);

        void onAudioError(TwsRequest request, int errorCode, String message);

        void onBookError(TwsRequest request, int errorCode, String message);
    }

    /**
     * Only the file cache is built here; ids and listener come from the setters or RequestBuilder,
     * and the memory caches and downloader are created on first use.
     */
    public BookDataManager() {
        cacheStore = new LruFileCache.Builder(PATH.getTWSDataDir())
                .setMaxFileNum(100) // 最大文件数为 100。
                .setMaxCacheSize(25 * 1024 * 1024) // 最大缓存为 25 MB。
                .build();
    }
/**
 * ------------------------------------------------- 加载阅读数据 ----------------------------------------------------
 * **/

    /**
     * 获取章节数据（先内存，再文件）
     * @param param 阅读请求参数
     */
    public void loadReadData(TwsRequest param) {
        // The read path keys its memory cache by audioChapterId, while loadAudioData keys by
        // bookChapterId.
        int chapterId = param.audioChapterId;
        // All three must pass: chapter >= 0, and both ids not null, "", "0" or "-1". For example,
        // audioBookId "0" reports ERROR_PARAM (4) through onBookError.
        if (isInvalidChapter(chapterId) || isInvalidId(bookId) || isInvalidId(audioBookId)) {
            notifyBookError(param, ERROR_PARAM, "参数有误：mAudioBookId:" + audioBookId + ",chapterId:" + chapterId);
            return;
        }

        // 先从内存缓存拿
        List<TwsSegment> cached = getCachedList(chapterId, 0);
        // The instanceof check guards the raw list from getCachedList. A hit is passed with false
        // so it is not put back into the cache.
        if (cached != null && !cached.isEmpty() && cached.get(0) instanceof TwsSegment) {
            LOG.D(TAG,"loadReadData    内存缓存获取成功");
            notifyReadData(param, false, cached);
            return;
        }

        // 走文件加载（异步）
        TaskExecutor.getReadExecutor().execute(new CacheFileRunnable<>(this,param));
    }


    private void putReadCache(int chapterId, List<TwsSegment> list) {
        if (readCache == null) {
            readCache = new LruCache<>(CACHE_CAPACITY);
        }
        readCache.put(chapterId, list);
    }

    /**
     * Without a connection, reports code 1 routed by dataType. Otherwise it fetches from the
     * server, and the same method serves audio requests because the resource type comes from
     * dataType.
     */
    public void onFileLoadFailed(TwsRequest param) {
        LOG.D(TAG, "onGetDataFromFileFail : " + param.toString());
        if (!NetworkUtil.isConnected()) {
            notifyError(param, 1, "请检查网络连接");
        } else {
            fetchReadFromNet(param);
        }
    }

    private void notifyBookError(TwsRequest param, int error, String message) {
        if (listener != null) {
            listener.onBookError(param, error, message);
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "".
     */
    private boolean isInvalidId(String id) {
        return TextUtils.isEmpty(id) || "0".equals(id) || "-1".equals(id);
    }

    private boolean isInvalidChapter(int chapterId) {
        return chapterId < 0;
    }

    /**
     * 网络数据获取
     */
    public void fetchReadFromNet(@NonNull TwsRequest param) {
        // Uses the request's own bookId, not the manager field. An empty id returns without any
        // callback, so the listener hears nothing.
        String bookId = param.getBookId();
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("usr", PluginRely.getUserName());
        // Audio requests (dataType 1) send "0"; every other type sends "1".
        map.put("resourceType", param.dataType == 1 ? "0" : "1");
        map.put("bookId", bookId);
        map.put("chapterIds", param.getChapterId() + "");
        // usr is in the map while addSignParam runs and is removed afterwards, so it is left out
        // of the query string.
        PluginRely.addSignParam(map);
        map.remove("usr");
        String str = URL.URL_READ_WITH_AUDIO + Util.getUrledParamStr(map);
        String downUrl = URL.appendURLParam(str);
        HttpChannel hc = new HttpChannel();
        hc.setHttpListener(new LinkFetchListener(this,param));
        // NET_ONLY requests the server directly rather than a cached response.
        hc.fetchString(downUrl, NetProxy.CacheMode.NET_ONLY.getRequstType(), 1);
    }

    /**
     * 启动下载
     * @param param 接口请求参数
     * @param data 传给下载器的数据
     */
    public void startDownload(@NonNull TwsRequest param, String data) {
        LOG.D(TAG, "启动下载 dataType :" + param.toString()+data);
        // Recreates the queue on first use and again after release or pauseDownloads has cleared
        // it.
        ensureDownloader();
        String filePath = getChapterFilePath(param.getBookId(), param.getChapterId());
        ChapterDownloadListener listener = new ChapterDownloadListener(this,param);
        // The target path matches the name getCachedFile looks up. A false return reports
        // ERROR_STAR_DOWNLOAD (3), routed by dataType.
        boolean started = downloader.addDownload(filePath, data, listener);
        if (!started) {
            notifyError(param, ERROR_STAR_DOWNLOAD, "启动下载失败");
        }
    }

    private void ensureDownloader() {
        if (downloader != null) {
            return;
        }
        downloader = new DownloadQueue();
    }

    /**
     * 按数据类型回调错误
     *
     * @param errorCode error code
     * @param message   error message
     */
    public void notifyError(TwsRequest param, int errorCode, String message) {
        LOG.D(TAG, "onGetDataFromNetFail : " + message);
        // Only dataType 0 reaches onBookError; 1 and 2 both go to onAudioError.
        if (param.dataType == 0) {
            notifyBookError(param, errorCode, message);
        } else {
            notifyAudioError(param, errorCode, message);
        }
    }

    /**
     * 分发获取的数据列表，并写入内存缓存
     *
     * @param param
     * @param segmentList 数据列表
     */
    public void dispatchDataList(TwsRequest param, List segmentList) {
        // A null or empty list reports ERROR_EMPTY_DATA (5) and caches nothing.
        if (segmentList == null || segmentList.isEmpty()) {
            // 错误回调
            notifyError(param, ERROR_EMPTY_DATA, "数据为空");
            return;
        }

        // The element type is not checked here. Callers must pass TwsParagraph lists for audio and
        // TwsSegment lists otherwise, since these are cached and handed on as that type.
        if (param.dataType == TYPE_AUDIO) {
            notifyAudioData(param, true, segmentList);
        } else {
            notifyReadData(param, true, segmentList);
        }
    }

/**
 * ------------------------------------------------- 加载听书数据 ----------------------------------------------------
 * **/

    // ==================== 对外接口 ====================

    /**
     * 加载听书数据（先内存，再文件）
     */
    public void loadAudioData(TwsRequest param) {
        LOG.D("TWS","dataManager loadAudioData : " + param.toString());
        int userChapterId = param.bookChapterId;


        // The audio path checks bookId and the chapter but not audioBookId.
        if (isInvalidId(bookId) || (isInvalidChapter(userChapterId))) {
            notifyAudioError(param, ERROR_PARAM, "参数有误：" + "mBookId:" + bookId + ",chapterId:" + userChapterId);
            return;
        }

        // 先从内存缓存拿
        List<TwsParagraph> cached = getCachedList(userChapterId, TYPE_AUDIO); // 章节ID
        if (cached != null && !cached.isEmpty() && cached.get(0) instanceof TwsParagraph) {
            LOG.D("TWS","loadAudioData    内存缓存获取成功");
            notifyAudioData(param, false, cached);
            return;
        }

        // 走文件加载（异步）
        TaskExecutor.execute(new CacheFileRunnable<>(this,param));
    }


    /**
     * 内存缓存听书的数据
     */
    private void putAudioCache(int chapterId, List<TwsParagraph> value) {
        if (audioCache == null) {
            audioCache = new LruCache<>(CACHE_CAPACITY);
        }
        audioCache.put(chapterId, value);
    }


    /**
     * Returns a raw List so both load paths can assign it to their own element type. Any dataType
     * other than 0 or 1 gives null.
     */
    private List getCachedList(int key, int dataType) {
        if (dataType == 0) {
            return readCache == null ? null : readCache.get(key);
        } else if (dataType == TYPE_AUDIO) {
            return audioCache == null ? null : audioCache.get(key);
        } else {
            return null;
        }
    }

    private void notifyAudioError(TwsRequest param, int errorCode, String message) {
        if (listener != null) {
            listener.onAudioError(param, errorCode, message);
        }
    }

    private void notifyAudioData(TwsRequest param, boolean isCache, List<TwsParagraph> paragraphList) {
        if (isCache) {
            // Stored under param.getChapterId(), which is the key a later getCachedList lookup
            // must match.
            putAudioCache(param.getChapterId(), paragraphList);
        }
        if (listener != null) {
            listener.onAudioDataLoaded(param, paragraphList);
        }
    }

    private void notifyReadData(TwsRequest param, boolean is2Mem, List<TwsSegment> paragraphList) {
        if (is2Mem) {
            putReadCache(param.getChapterId(), paragraphList);
        }
        if (listener != null) {
            listener.onReadDataLoaded(param, paragraphList);
        }
    }


    // ==================== 其他公共方法 ====================
    public void release() {
        // Cancels downloads and drops the memory caches and the file cache reference; files
        // already on disk stay. Later loads recreate the memory maps and downloader lazily, but
        // cacheStore stays null.
        if (downloader != null) {
            downloader.cancelAll();
        }


        if (readCache != null) {
            readCache = null;
        }
        if (audioCache != null) {
            audioCache = null;
        }
        cacheStore = null;
        downloader = null;
    }

    /**
     * Delegates to trimCache on the file cache. It does nothing after release.
     */
    public void stopCache() {
        if (cacheStore != null) {
            cacheStore.trimCache();
        }
    }


    /**
     * Cancels queued downloads but keeps the queue object for reuse, unlike release.
     */
    public void pauseDownloads() {
        if (downloader != null) {
            downloader.cancelAll();
        }
    }
    // ==================== 工具方法 ====================

    /**
     * 加载听书章节数据
     */
    public void loadAudio(int userChapterId, boolean bSetPlayer, TwsRequest.Callback2 callback) {
        // bSetPlayer travels as the request's needPlay flag; the ids are taken from the manager
        // fields at call time.
        loadAudioData(new TwsRequest.Builder()
                .bookId(this.bookId)
                .audioBookId(this.audioBookId)
                .bookChapterId(userChapterId)
                .dataType(TYPE_AUDIO)
                .needPlay(bSetPlayer)
                .callback(callback)
                .build());

    }

    public String getBookId() {
        return bookId;
    }

    public String getAudioBookId() {
        return audioBookId;
    }

    /**
     * 获取本地缓存文件
     *
     * @param bookId    书ID
     * @param chapterId 章节ID
     * @return 缓存文件
     */
    public File getCachedFile(String bookId, int chapterId) {
        if (cacheStore == null) {
            return null;
        }
        // The name has the form bookId_chapterId.json, e.g. book "123", chapter 45 gives
        // "123_45.json".
        return cacheStore.getFile(buildChapterFileName(bookId, chapterId), false);
    }

    /**
     * Absolute path used by startDownload and deleteCachedChapter. It uses the same name as the
     * file cache lookup.
     */
    public String getChapterFilePath(String bookId, int chapterId) {
        return PATH.getTWSDataDir() + "/" + buildChapterFileName(bookId, chapterId);
    }

    public String buildChapterFileName(String bookId, int chapterId) {
        return bookId + "_" + chapterId + ".json"; // bookId_chapterId
    }

    // ==================== 便捷调用方法 ====================
    public void loadAudioChapter(int chapterId, TwsRequest.Callback2 callback) {
        loadAudioData(new TwsRequest.Builder()
                .bookId(this.bookId)
                .audioBookId(this.audioBookId)
                .bookChapterId(chapterId)
                .dataType(TYPE_AUDIO)
                .callback(callback)
                .build());
    }


    /**
     * Same as loadReadChapter.
     */
    public void loadChapterReadData(int chapterId, TwsRequest.Callback2 callback) {
        loadReadChapter(chapterId, callback);
    }

    public void loadReadChapter(int chapterId, TwsRequest.Callback2 callback) {
        loadReadData(new TwsRequest.Builder()
                .bookId(this.bookId)
                .audioBookId(this.audioBookId)
                .audioChapterId(chapterId)
                .dataType(0)
                .callback(callback)
                .build());
    }

    /**
     * 删除指定章节，会清理内存与本地文件。
     */
    public void deleteCachedChapter(String bookId, int chapterId, int dataType) {
        // Only the chosen type's memory entry is removed. The file name carries no type, so the
        // file is deleted either way.
        if (dataType == TYPE_AUDIO) {
            if (audioCache != null) {
                audioCache.remove(chapterId);
            }
        } else {
            if (readCache != null) {
                readCache.remove(chapterId);
            }
        }
        FILE.delete(getChapterFilePath(bookId, chapterId));

    }

    /**
     * Static. Clears the data directory for every book and leaves the memory caches of live
     * managers untouched.
     */
    public static void deleteTwsDataDir() {
        String twsDataDir = PATH.getTWSDataDir();
        File file = new File(twsDataDir);
        if (file.exists()) {
            FILE.deleteFilesInDirectorySafe(file);
        }
    }

    /**
     * Builds a manager, not a request. It copies the two ids and the listener onto a new
     * BookDataManager.
     */
    public static class RequestBuilder {
        public String bookId;
        public String audioBookId;
        public DataListener listener;

        public RequestBuilder setBookId(String bookId) {
            this.bookId = bookId;
            return this;
        }

        public RequestBuilder setAudioBookId(String audioBookId) {
            this.audioBookId = audioBookId;
            return this;
        }

        public RequestBuilder setListener(DataListener listener) {
            this.listener = listener;
            return this;
        }

        public BookDataManager build() {
            BookDataManager manager = new BookDataManager();
            manager.bookId = bookId;
            manager.audioBookId = audioBookId;
            manager.listener = listener;
            return manager;
        }
    }

    public void setBookId(String id) {
        this.bookId = id;
    }

    public void setAudioBookId(String audioBookId) {
        this.audioBookId = audioBookId;
    }
}
