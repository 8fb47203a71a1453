/*
 * Decides how a requested chapter file gets fetched. getChapterPath() returns the chapter's path,
 * and on the way either leaves an existing or running download alone, queues the chapter in
 * pendingChapters when getTaskCount() has reached getMaxConcurrent(), or starts a task at once
 * through addTask and an AutoOrderManager session. startNextDownload() later takes the oldest
 * queued chapter and starts it the same way, otherwise asking
 * ChapterDownloadManager.requestChapter. maxRunning and cacheEnabled choose between this queued
 * mode and a direct request. Public instance methods are synchronized, so the queue and the task
 * set change together.
 */
package app.velvalor;

import app.backup.DownloadManager;
import app.payment2.AutoOrderManager;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.VelvaLorDownload;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;
import java.util.Map;

public class VelvaLorManager extends DownloadManager {

	/**
	 * Upper bound applied by setMaxRunning.
	 */
	public static final int MAX_DOWNLOADS = 5;
	public int maxRunning = 0;
	/**
	 * Chapters waiting for a free slot, keyed by chapter file path; LinkedHashMap keeps insertion
	 * order, so startNextDownload takes the oldest first.
	 */
	public Map<String, VelvaLorDownload> pendingChapters;
	public static VelvaLorManager instance;
	public boolean cacheEnabled;
	
	public static VelvaLorManager getInstance() {
		synchronized (VelvaLorManager.class) {
			if(instance == null) {
				instance = new VelvaLorManager();
			}
		}
		return instance;
	}

	public VelvaLorManager() {
		this.pendingChapters = new LinkedHashMap<String, VelvaLorDownload>();
		this.maxRunning = 1;
		this.cacheEnabled = false;
		init();
	}
	
	public synchronized void startNextDownload() {
        // 等候队列为空，返回
        if (pendingChapters.isEmpty()) {
            return;
        }
        
        int runningCount = getTaskCount();
        if (runningCount >= getMaxConcurrent()) {
        	LOG.I("chap", "runing count:" + getTaskCount());
            // 运行中的任务已经超过最大并发数量，返回
            return;
        }
		
        // 取出第一个等候章节
        String key = pendingChapters.keySet().iterator().next();
        // The entry is not removed from pendingChapters here.
        VelvaLorDownload cacheTask = pendingChapters.get(key);
        if (cacheTask == null) {
        	return;
        }
        String filePathName = cacheTask.mDownloadInfo.filePathName;
        // A chapter that already has a task is left as it is, and the queue does not advance past
        // it on this call.
        if (containsTask(filePathName)) {
            return;
        }
        
        int bookId = cacheTask.getBookId();
        int chapId = cacheTask.getChapId();
        // Auto-order books get a local task plus a fee session; in any other case, including a
        // prefetch that added nothing, ChapterDownloadManager is asked directly.
        if (AutoOrderManager.isAutoOrderForBookId(bookId)
			&& prefetchChapter(bookId, chapId, "", null)) {
        	String url = ChapterDownloadManager.getInstance().buildChapFeeUrl(bookId, chapId);
			AutoOrderManager.getInstance().startSession(url, key, 7);
		} else {
			ChapterDownloadManager.getInstance().requestChapter(bookId, chapId, 1);
		}
	}
	
	/**
	 * A chapter already downloading in ChapterDownloadManager returns at once; otherwise it is
	 * taken off that manager's waiting queue so only this manager handles it.
	 */
	public synchronized String getChapterPath(int bookId, int chapId) {
		String filePathName = PATH.getChapPathName(bookId, chapId);
		ChapterDownloadManager chapDownloadManager = ChapterDownloadManager.getInstance();
		// 当前章节正在下载
		if (chapDownloadManager.isDownloading(filePathName)) {
			return filePathName;
		} else { // 当前章节未下载，从等待队列中移除当前章节
			chapDownloadManager.removeWaitingTask(filePathName);
		}
		// Uses the queued mode unless caching is off and maxRunning is 0; the constructor defaults
		// (maxRunning 1, cacheEnabled false) select it.
		if (cacheEnabled || maxRunning != 0) {
			// 章节已存在，或者正在下在中
			if (FILE.isExist(filePathName) || containsTask(filePathName)) {
				return filePathName;
			}
			// With no free slot the chapter is queued once, and only while its file is absent.
			if (getTaskCount() >= getMaxConcurrent()) { // 当前任务数量已满
				if(!pendingChapters.containsKey(filePathName)) {
					// 添加到等待队列
					VelvaLorDownload cacheTask = new VelvaLorDownload();
					if(!FILE.isExist(filePathName)) {
						cacheTask.init(bookId, chapId, "", filePathName);
						pendingChapters.put(filePathName, cacheTask);
					}
				}
			} else {
				// A queued chapter that now has a slot is promoted: taken off the queue, added as
				// a task and charged through an auto-order session.
				if (pendingChapters.containsKey(filePathName)) { // 如果当前章节在等待队列中，移除并下载
					VelvaLorDownload cacheTask = pendingChapters.remove(filePathName);
					if (cacheTask == null) {
						return filePathName;
					}
					int downBookId = cacheTask.getBookId();
					int downChapId = cacheTask.getChapId();
					addTask(cacheTask);
					String url = ChapterDownloadManager.getInstance().buildChapFeeUrl(downBookId, downChapId);
					AutoOrderManager.getInstance().startSession(url, filePathName, 7);
				} else {
					// A fee session starts only when prefetchChapter actually added a task.
					if(prefetchChapter(bookId, chapId, "", null)) {
						String url1 = ChapterDownloadManager.getInstance().buildChapFeeUrl(bookId, chapId);
						AutoOrderManager.getInstance().startSession(url1, filePathName, 7);
					}
				}
			}
		} else { // 关闭缓存并不可并发
			ChapterDownloadManager.getInstance().requestChapter(bookId, chapId, 1);
		}
		return filePathName;
	}

	/**
	 * Creates a task only when the chapter file is absent and no task exists for its path,
	 * returning addTask's result; otherwise returns false.
	 */
	private boolean prefetchChapter(int bookId, int chapId, String url,
			String needSvip) {
		String folderPath = PATH.getChapPathName(bookId, chapId);
		if (!FILE.isExist(folderPath)) {
			VelvaLorDownload cacheTask = new VelvaLorDownload();
			cacheTask.init(bookId, chapId, url, folderPath);
			if (!containsTask(folderPath)) {
				return addTask(cacheTask);
			}
		}
		return false;
	}

	public synchronized void setMaxRunning(int maxRunning) {
		// 0 表示不并发自动下载
		this.maxRunning = maxRunning;
		// Setting 0 empties the queue and calls cancelAll through clearPending; values above
		// MAX_DOWNLOADS are clamped, so 8 becomes 5.
		if (maxRunning == 0) {
			clearPending();
		}
		if (this.maxRunning > MAX_DOWNLOADS) {
			this.maxRunning = MAX_DOWNLOADS;
		}
	}

	public synchronized int getMaxRunning() {
		return this.maxRunning;
	}
	
	public synchronized void clearPending() {
		pendingChapters.clear();
		cancelAll();
	}

	@Override
	public synchronized void removeTask(String key) {
		// Also drops a queued copy so startNextDownload cannot start the chapter again.
		super.removeTask(key);
		if(pendingChapters.containsKey(key)) {
			pendingChapters.remove(key);
		}
	}
	
	@Override
	public synchronized void cancelTask(String key) {
		// Cancelling also forgets a queued copy of the chapter.
		super.cancelTask(key);
		if(pendingChapters.containsKey(key)) {
			pendingChapters.remove(key);
		}
	}

	/**
	 * Takes a chapter out of the waiting set only; a task already running is left alone.
	 */
	public synchronized void removePendingChapter(String key) {
		pendingChapters.remove(key);
	}

	public synchronized void setCacheEnabled(int bookId) {
		// Caching follows the auto-order setting of the given book, replacing any value set
		// earlier for another book.
		this.cacheEnabled = AutoOrderManager.isAutoOrderForBookId(bookId);
	}

	public synchronized boolean isCacheEnabled() {
		return this.cacheEnabled;
	}
}
