/*
 * Queues and starts chapter downloads on a base download manager whose running limit is one. A
 * request of type 0 registers the download at once, or promotes an entry already waiting; any
 * other type parks the chapter in an insertion-ordered waiting map keyed by chapter path.
 * startNextWaitingTask takes the oldest entry only while the running task count is below the
 * limit. Whenever addTask accepts a new chapter download, a fee session is opened with
 * AutoOrderManager using buildChapFeeUrl. The startChapterTask methods skip the waiting map, drop
 * the VelvaLorManager pending entry and start a task directly.
 */
package app.velvalor;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseIntArray;

import app.backup.DownloadManager;
import app.payment2.AutoOrderManager;
import zalverel.fee.FeeOrderInfo;
import zalverel.serializedepub.OrderFeeDispatcher;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;
import zalverel.task.TaskCallback;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.ChapDownload;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 章节下载管理器，未能立即下载的章节放入等待队列
 *
 */
public class ChapterDownloadManager extends DownloadManager
{
	/**
	 * Set to true by requestChapter and to false by the three startChapterTask methods; read
	 * through getPendingTaskFlag.
	 */
	public boolean pendingTaskFlag = false;

    public static final int PRIORITY_NONE = 0;

    public static final int PRIORITY_NORMAL = 1;

    /**
     * startNextWaitingTask compares getTaskCount against this, so a waiting chapter starts only
     * while no task is registered.
     */
    public static final int MAX_CONCURRENT = 1;

    /**
     * Keyed by the chapter path from PATH.getChapPathName, so one chapter is held at most once.
     * Insertion order makes startNextWaitingTask take the earliest queued chapter, and a repeat
     * request does not move it.
     */
    public Map<String, WaitingTask> waitingTasks = new LinkedHashMap<String, WaitingTask>();

    /**
     * Per-book chapter limit keyed by book id; a missing key reads as 0 through
     * getBookConcurrency, which means no limit.
     */
    public SparseIntArray bookConcurrencyLimits = new SparseIntArray();

    /**
     * Created on first use by getInstance.
     */
    public static ChapterDownloadManager instance;

    @Override
    public int getMaxConcurrent() {
        return MAX_CONCURRENT;
    }

    /**
     * downloadType keeps the type given to requestChapter, which cancelBookTasks matches against.
     */
    public class WaitingTask {

        public int bookId;

        public int chapterId;

        public int downloadType;
    }

    public ChapterDownloadManager() {
        super();
        init();
    }

    /**
     * Lazy creation happens under the class lock, so concurrent first calls share one object.
     */
    public static ChapterDownloadManager getInstance() {
        synchronized (ChapterDownloadManager.class) {
            return instance != null ? instance : (instance = new ChapterDownloadManager());
        }
    }

    /**
     * Always returns the chapter path at once; any download runs as a background task. Example:
     * chapter 5 with type 1, not on disk and not a task, is added to the waiting map, then
     * startNextWaitingTask may start the oldest waiting entry if nothing is registered.
     */
    public synchronized String requestChapter(int bookId, int chapterId, int type) {
        pendingTaskFlag = true;
        String pathName = PATH.getChapPathName(bookId, chapterId);
        
        // Only an immediate request withdraws the chapter from the VelvaLorManager pending set.
        if(type == 0){
        	 VelvaLorManager.getInstance().removePendingChapter(pathName);
        }
       
        // A chapter already on disk or already registered needs nothing more; the pending-set
        // removal above has already run.
        if (FILE.isExist(pathName) || containsTask(pathName)) {
            return pathName;
        }

        // A repeat request for a queued chapter: type 0 pulls it out and starts it now, any other
        // type leaves its queue place unchanged.
        if(waitingTasks.containsKey(pathName)){
        	if(type == 0){
        		runWaitingTask(pathName);
        	}
        	LOG.I("chap", "isHaveTask:" + pathName);
        	 return pathName;
        }
        if (type == 0) {
            // The fee session opens only when a new download was registered; downloadChapter
            // returns false if the file or a task already exists.
            if(downloadChapter(bookId, chapterId,"",null))
            	AutoOrderManager.getInstance().startSession(buildChapFeeUrl(bookId, chapterId), pathName, 4);
        }else{
            WaitingTask task = new WaitingTask();
            task.bookId = bookId;
            task.chapterId = chapterId;
            task.downloadType = type;
            waitingTasks.put(pathName, task);
        }

        // Runs on both branches, so the newly queued chapter, or an older one, starts if the
        // running count allows.
        startNextWaitingTask();
        return pathName;
    }
    
    /**
     * The entry is removed before the download is registered, so startNextWaitingTask cannot pick
     * it again.
     */
    private void runWaitingTask(String pathName){
    	WaitingTask wt = waitingTasks.get(pathName);
        if (wt == null) {
            return;
        }
        waitingTasks.remove(pathName);
    	 int bookId = wt.bookId;
         int chapterId = wt.chapterId;
        
         if (downloadChapter(bookId, chapterId, "", null)){
        	 AutoOrderManager.getInstance().startSession(buildChapFeeUrl(bookId, chapterId),
                     pathName, 4);
         }
    }
    
    /**
     * Registers a ChapDownload only when neither the file nor a task for the path exists, and
     * returns addTask's result, false otherwise. It does not start the task; callers do that
     * through startTask or a fee session.
     */
    private boolean downloadChapter(int bookId, int chapterId,String orderUrl, String originUrl){
    	String pathName = PATH.getChapPathName(bookId, chapterId);
    	
    	if (!FILE.isExist(pathName)) {
            ChapDownload download = new ChapDownload();
            download.init(bookId, chapterId, orderUrl, originUrl, pathName);
            
            if(!containsTask(pathName)){
            	return addTask(download);
            }
        }
    	return false;
    }

    /**
     * Unlike the other two start methods, this one does not check for an existing file, only for a
     * registered task. closeAutoOpen is applied before registering, and startTask runs whatever
     * addTask returned.
     */
    public synchronized String startChapterTaskAutoOpen(int bookId, int chapterId, String originURL,
            String orderURL) {
        pendingTaskFlag = false;
        String pathName = PATH.getChapPathName(bookId, chapterId);
        
        if (containsTask(pathName)) {
            LOG.E("chap", "startTask:" + isDownloading(pathName));
            return pathName;
        }
        VelvaLorManager.getInstance().removePendingChapter(pathName);
        ChapDownload download = new ChapDownload();
        download.init(bookId, chapterId, orderURL, originURL,
                pathName);
        download.closeAutoOpen();
        addTask(download);
        startTask(pathName);
        return pathName;
    }

    /**
     * Returns early on an existing file or task; otherwise applies closeOpen to the new download
     * and starts it.
     */
    public synchronized String startChapterTaskOpen(int bookId, int chapterId, String originURL,
            String orderURL) {
        pendingTaskFlag = false;
        String pathName = PATH.getChapPathName(bookId, chapterId);

        if (FILE.isExist(pathName)) {
            return pathName;
        }
        
        if (containsTask(pathName)) {
            LOG.E("chap", "startTask:" + isDownloading(pathName));
            return pathName;
        }
        VelvaLorManager.getInstance().removePendingChapter(pathName);
        ChapDownload download = new ChapDownload();
        download.init(bookId, chapterId, orderURL, originURL,
                pathName);
        download.closeOpen();
        addTask(download);
        startTask(pathName);
        
        return pathName;
    }

    /**
     * With a non-empty fee URL the download is started through a fee session of kind 2; otherwise
     * it is started directly. Nothing starts when downloadChapter registers nothing.
     */
    public synchronized String startChapterTaskWithUrl(int bookId, int chapterId, String originURL,
            String feeURL, String orderURL) {
    	
        pendingTaskFlag = false;
        String pathName = PATH.getChapPathName(bookId, chapterId);

        if (FILE.isExist(pathName)) {
            return pathName;
        }

        if (containsTask(pathName)) {
            LOG.E("chap", "startTask:" + isDownloading(pathName));
            return pathName;
        }
        VelvaLorManager.getInstance().removePendingChapter(pathName);
		String pathNameChapter = PATH.getChapPathName(bookId, chapterId);

		if (downloadChapter(bookId, chapterId, orderURL, originURL)) {
			if (feeURL != null && feeURL.length() > 0) {
				AutoOrderManager.getInstance().startSession(URL.appendURLParam(feeURL), pathNameChapter, 2);
			} else {
				startTask(pathNameChapter);
			}
		}
        return pathNameChapter;
    }
    
    /**
     * Only ever tightens a limit: it is stored when none is set or when it is lower. Example: with
     * 10 stored, 20 is ignored and 5 replaces it; a stored 0 counts as unset.
     */
    public void setBookConcurrency(int bookId, int count) {
        int current = this.getBookConcurrency(bookId);
        if (current == 0 || count < current) {
            this.bookConcurrencyLimits.put(bookId, count);
        }
    }

    /**
     * Returns 0 when no limit is stored for the book.
     */
    public int getBookConcurrency(int bookId) {
        int count = 0;
        int index = this.bookConcurrencyLimits.indexOfKey(bookId);
        if (index >= 0) {
            count = this.bookConcurrencyLimits.get(bookId);
        }

        return count;
    }

    /**
     * Starts at most one waiting chapter per call. The head entry is removed before it is checked,
     * so a chapter that is already on disk or registered simply leaves the queue and no other
     * entry is tried in that call.
     */
    public synchronized void startNextWaitingTask() {

        LOG.I("chap", "waiting count:" + waitingTasks.size());
        if (waitingTasks.isEmpty()) {
            return;
        }

        if (getTaskCount() >= getMaxConcurrent()) {
            LOG.I("chap", "runing count:" + this.getTaskCount());
            return;
        }

        LOG.I("chap", "waiting start");
        String pathName = waitingTasks.keySet().iterator().next();
        WaitingTask task = waitingTasks.get(pathName);
        waitingTasks.remove(pathName);

        if (FILE.isExist(pathName)) {
            return;
        }

        if (containsTask(pathName)) {
            LOG.E("chap", "startNextWaitingTask:" + isDownloading(pathName));
            return;
        }

        int bookId = task.bookId;
        int chapterId = task.chapterId;

        int concurrency = getBookConcurrency(bookId);
        // Chapter ids are compared directly with the limit. Example: with a limit of 10, ids 0 to
        // 9 proceed, while id 10 cancels the book's waiting entries of type 1 and is not
        // downloaded itself.
        if (concurrency > 0 && chapterId >= concurrency) {
            cancelBookTasks(bookId, 1);
            return;
        }
        
        if(downloadChapter(bookId, chapterId,"",null)){
        	 AutoOrderManager.getInstance().startSession(buildChapFeeUrl(bookId, chapterId), pathName, 3);
        }
    }

    /**
     * Removes the waiting entries whose path maps to bookId and whose type equals type; removal
     * goes through the iterator, which avoids ConcurrentModificationException. Registered tasks
     * are not touched.
     */
    public synchronized void cancelBookTasks(int bookId, int type) {
        Iterator<Map.Entry<String, WaitingTask>> iter = waitingTasks.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, WaitingTask> entry = iter.next();
            String pathName = entry.getKey();
            int entryBookId = PATH.getBookIDByChapPathName(pathName);
            WaitingTask task = waitingTasks.get(pathName);
            if (entryBookId == bookId && task.downloadType == type) {
                iter.remove();
            }
        }
    }

    /**
     * Removes at most one entry; a null path removes nothing.
     */
    public synchronized void removeWaitingTask(String pathName) {
        Iterator<Map.Entry<String, WaitingTask>> iter = waitingTasks.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, WaitingTask> entry = iter.next();
            if (pathName != null && pathName.equals(entry.getKey())) {
                iter.remove();
                return;
            }
        }
    }

    /**
     * On cancel, the object handed to the listener is cast to a path and that task is cancelled on
     * the singleton.
     */
    public static void showCancelableProgress(final String tip, final String key) {
        APP.showProgressDialog(tip, new APP.OnCancelListener() {
            @Override
            public void onCancel(Object object) {
                ChapterDownloadManager.getInstance().cancelTask((String)object);
            }
        }, key);
    }

    /**
     * Posts a ChapID of -1 and no OnlineRead entry.
     */
    public static void openBook(String pathName) {
        Message msg = new Message();
        msg.what = APP.MSG_OPEN_BOOK;
        Bundle bd = new Bundle();
        bd.putString("BookPathName", pathName);
        bd.putInt("ChapID", -1);
        msg.setData(bd);
        APP.sendMessage(msg);
    }

    /**
     * Posts the same message code as openBook, opening at the chapter dstChapId, online or not,
     * without the web flag.
     */
    public static void openBook(String pathName, int dstChapId, boolean onlineRead) {
        Message msg = new Message();
        msg.what = APP.MSG_OPEN_BOOK;
        Bundle bd = new Bundle();
        bd.putString("BookPathName", pathName);
        bd.putInt("ChapID", dstChapId);
        bd.putBoolean("OnlineRead", onlineRead);
        msg.setData(bd);
        APP.sendMessage(msg);
    }

    /**
     * Same bundle as the three-argument openBook, with type stored as OnlineRead and FromWeb set
     * to true.
     */
    public static void openBookFromWeb(String pathName, int dstChapId, boolean type) {

        Message msg = new Message();
        msg.what = APP.MSG_OPEN_BOOK;
        Bundle bd = new Bundle();
        bd.putString("BookPathName", pathName);
        bd.putInt("ChapID", dstChapId);
        bd.putBoolean("OnlineRead", type);
        bd.putBoolean("FromWeb", true);
        msg.setData(bd);
        APP.sendMessage(msg);
    }

    /**
     * cp is one more than the chapter id. Example: book 42, chapter 4 gives the fee base plus
     * "42&cp=5&rt=3", then the pay query and the URL params, then save_assets=1 if auto ordering
     * is on for book 42, else save_assets=0.
     */
    public String buildChapFeeUrl(int bookId, int chapterId) {
        String url = URL.URL_CHAP_FEE + bookId + "&cp=" + (chapterId + 1) + "&rt=3"
                + AutoOrderManager.getInstance().buildPayQuery();

        url = URL.appendURLParam(url);
        if (AutoOrderManager.isAutoOrderForBookId(bookId)) {
            url += "&save_assets=1";
        } else {
            url += "&save_assets=0";
        }
        return url;
    }

    /**
     * Serialized EPUB chapters are not plain chapter files: the chapter fee dispatcher orders and
     * downloads them, and the callback hears how it ended. A silent request shows no dialog or
     * toast. The fee order carries nothing of its own, so it is not passed on.
     */
    public void downloadSerializedChapter(int bookId, int chapterId, final TaskCallback callback,
            boolean silent, FeeOrderInfo feeInfo) {
        OrderFeeDispatcher.getInstance().requestChapFee(bookId, chapterId, new DownloadCallback() {
            @Override
            public void onResult(ChapterTask task, boolean success, Object data) {
                // With a null callback the result is dropped.
                if (callback != null) {
                    callback.onTaskFinish(task, success, data);
                }
            }
        }, silent);
    }

    public boolean getPendingTaskFlag(){
    	return pendingTaskFlag;
    }
}
