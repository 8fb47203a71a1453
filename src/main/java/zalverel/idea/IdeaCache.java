/*
 * Keeps per-chapter idea counts in memory only for chapters near the one being read, and moves the
 * rest to local storage on one background thread. queueLoad takes out-of-range chapters from the
 * caller's HighLightData at once and queues a task. The worker saves that part through
 * LocalIdeaDao, then reads back any in-range chapters that are missing. It posts the result to the
 * main looper, which merges it into the same HighLightData and notifies the callback. Tasks run
 * one at a time in FIFO order. A release task deletes stored rows outside the window and then ends
 * the worker.
 */
package zalverel.idea;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import zalverel.idea.LocalIdeaDao;
import app.idea.db.ServerIdeaDao;
import zalverel.idea2.HighLightData;
import zalverel.idea2.IdeaSummary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class IdeaCache {
	/**
	 * Window half-widths in chapters: with both at 1 and chapter 5, the window is chapters 4 to 6.
	 */
	public static int backRange = 1;
	public static int forwardRange = 1;
	/**
	 * Passed as the chapter by IdeaManager.release. The out-of-range test then becomes ch + 1 > 1,
	 * so every chapter above 0 is pulled out and saved.
	 */
	public static int allChapters = -1;
	public BookItem book;
	public CacheWorker worker;
	public LinkedBlockingQueue<CacheTask> taskQueue;
	public boolean enabled = true;
	public Handler handler;
	
	public IdeaCache(BookItem bookItem){
		this.book = bookItem;
		// Bound to the main looper, so merging into the pages and running callbacks happen on the
		// main thread, not on the worker.
		this.handler = new Handler(Looper.getMainLooper());
		this.taskQueue = new LinkedBlockingQueue<IdeaCache.CacheTask>();
		this.worker = new CacheWorker();
		worker.setName("IdeaCacheThread");
		// The worker starts as soon as the cache is built. A failure to start is swallowed, and
		// queued tasks are then never taken.
		try {
			worker.start();
		} catch (Exception e) {
		}
	}
	public void queueRelease( int index){
		if(enabled){
			CacheTask task = new CacheTask();
			task.chapter=index;
			task.timestamp=System.currentTimeMillis();
			task.remove=true;
			taskQueue.add( task);
		}
	}
	
	public void queueLoad( HighLightData pages, int index, boolean percent, IdeaManager.IdeaIdsCallback callback, boolean notifyCallback){
		boolean ideaSwitchOn = SPHelper.getInstance().isIdeaSwitchOn();
		if(enabled && ideaSwitchOn){
			// With no counts map nothing is queued, so the callback for this call never fires.
			if(pages==null || pages.getCounts() == null) return;
			CacheTask task= new CacheTask();
			task.chapter=index;
			task.percent=percent;
			task.callback=callback;
			task.timestamp=System.currentTimeMillis();
			task.pages=pages;
			// Runs on the caller's thread, so the in-memory map shrinks right away. Only the write
			// to storage waits for the worker.
			task.pageMap= extractOutOfRange(pages,index);
			task.notifyCallback=notifyCallback;
			taskQueue.add( task);
		}
	}
	
	public void stopWorker(){
		// The interrupt makes the blocking take() throw InterruptedException, which ends run().
		if(worker!=null) worker.interrupt();
	}
	
	public class CacheWorker extends Thread{
		@Override
		public void run() {
			while(true){
				try{
					// Lowers this thread to Android's background priority (10) before each task.
					android.os.Process.setThreadPriority(10);
					CacheTask task = taskQueue.take();
					final int chapter = task.chapter;
					final boolean percent = task.percent;
					final IdeaManager.IdeaIdsCallback callback = task.callback;
					
					final HighLightData pages = task.pages; 
					if(task.remove){
						// 释放任务处理完后结束线程
						ArrayList<Integer> chapters = new ArrayList<Integer>();
						// For chapter 5 this keeps 4, 5 and 6. The i > 0 test drops chapter 0 and
						// negatives, so chapter 1 keeps only 1 and 2.
						for(int i = chapter - backRange; i <= chapter + forwardRange; ++i){
							if(i > 0) chapters.add(i);
						}
						ServerIdeaDao.getInstance().deleteChaptersNotIn(getBook(IdeaCache.this).mBookID, chapters);
						LocalIdeaDao.getInstance().deleteChapterIds(getBook(IdeaCache.this).mBookID, chapters);
						// Returning ends the thread, so tasks queued after a release are never
						// processed.
						return;
					}
					// The save comes before the load on the same thread. A chapter just moved out
					// of memory is therefore on disk before any later query can look for it.
					storeCache( IdeaCache.this, task.pageMap, percent);
					final ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> loaded = fetchMissingPages(IdeaCache.this, pages, chapter, percent);
					getHandler(IdeaCache.this).post(new Runnable() {
						@Override
						public void run() {
							if(loaded != null && loaded.size() > 0){
								// Only one key is sampled, and ConcurrentHashMap iteration order
								// is arbitrary. If the main thread already refilled that chapter,
								// the whole loaded result is dropped instead of merged.
								Integer first = null;
								for(Integer ch : loaded.keySet()){
									first = ch;
									break;
								}
								if( pages.getCounts() == null || !pages.getCounts().containsKey( first)){
									pages.putCounts(loaded);
								}
							}
							// The callback gets the chapter ids that were loaded, which may be an
							// empty list. A task with notifyCallback false skips it.
							if(loaded != null && callback != null && task.notifyCallback){
								ArrayList<Integer> list = new ArrayList<Integer>();
								for(Integer id : loaded.keySet()){
									list.add(id);
								}
								callback.onResult(true, list);
							}
						}
					});
				}catch(InterruptedException interrupt){
					LOG.e(interrupt);
					return;
				}catch(Exception other){
					LOG.e( other);
				}
			}
		}
	};
	public static void storeCache( IdeaCache instance, ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> part, boolean percent) {
		instance.saveToDb( part, percent);
	}
	public static ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> fetchMissingPages( IdeaCache instance, HighLightData pages, int chapter, boolean percent) {
		return instance.loadMissingPages( pages,chapter, percent);
	}
	public static LinkedBlockingQueue<CacheTask> getTaskQueue( IdeaCache instance){
		return instance.taskQueue;
	}
	public static BookItem getBook( IdeaCache instance){
		return instance.book;
	}
	public static Handler getHandler( IdeaCache instance){
		return instance.handler;
	}
	/**
	 * One queued unit of work. When remove is set, only chapter is read and the release path runs.
	 * Otherwise pageMap holds the chapters extracted for saving, and pages is the live data to
	 * merge into.
	 */
	public class CacheTask{
		public int chapter;
		public boolean percent;
		public IdeaManager.IdeaIdsCallback callback;
		public long timestamp;
		public HighLightData pages;
		public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> pageMap;
		public boolean remove;
		public boolean notifyCallback = true;
	}
	
	// 把当前章节附近范围以外的计数从内存中移出，交给后台线程保存
	private ConcurrentHashMap<Integer,ConcurrentHashMap<Double,Integer>> extractOutOfRange(HighLightData origin, int chapter){
		// Returns null when there are no counts, and saveToDb then does nothing.
		if(origin==null || origin.getCounts()==null) return null;
		ConcurrentHashMap<Integer,ConcurrentHashMap<Double,Integer>> part=new ConcurrentHashMap<Integer,ConcurrentHashMap<Double,Integer>>();
		Iterator<Integer> it = origin.getCounts().keySet().iterator();
		while(it.hasNext()){
			int offset = 0;
			int ch = it.next();
			// With chapter 5, chapter 7 (offset 2) and chapter 3 (offset -2) are moved out, while
			// 4 to 6 stay. The iterator's remove deletes each moved entry from origin's own counts
			// map.
			if((offset = (ch - chapter)) > forwardRange || offset < -backRange){
				part.put(ch, origin.getCounts().get(ch));
				it.remove();
			}
		}
		return part;
	}
	/**
	 * Flattens the map into one IdeaSummary per (chapter, group) pair. totalCount carries the book
	 * id, privateCount the chapter, publicCount the count (null becomes 0) and selected the
	 * percent flag. The listed chapters are cleared before the insert, so older rows for them are
	 * replaced. A chapter with a null section map is still cleared but gets no rows.
	 */
	private void saveToDb( ConcurrentHashMap<Integer,ConcurrentHashMap<Double,Integer>> part, boolean percent){
		if(part==null || part.size()==0) return;
		Iterator<Integer> it = part.keySet().iterator();
		ArrayList<Integer> chapters = new ArrayList<Integer>();
		ArrayList<IdeaSummary> list = new ArrayList<IdeaSummary>();
		while(it.hasNext()){
			Integer chapSec = it.next();
			ConcurrentHashMap<Double,Integer> sectionMap = part.get( chapSec);
			chapters.add( chapSec);
			if(sectionMap==null)continue;
			Iterator<Double> subIt = sectionMap.keySet().iterator();
			while(subIt.hasNext()){
				Double kGroupId = subIt.next();
				Integer vCount = sectionMap.get( kGroupId);
				IdeaSummary sum = new IdeaSummary();
				sum.totalCount = this.book.mBookID;
				sum.privateCount = chapSec; 
				sum.groupId = kGroupId;
				sum.selected = percent;
				sum.publicCount = vCount==null?0:vCount;
				list.add( sum);
			}
		}
		LocalIdeaDao.getInstance().clearChapters( this.book.mBookID, percent, chapters.toArray( new Integer[0]));
		LocalIdeaDao.getInstance().insert( list);
	}
	/**
	 * Queries only the window chapters that have no counts yet. With index 5 and counts already
	 * holding 5, it asks storage for 4 and 6.
	 */
	private ConcurrentHashMap<Integer,ConcurrentHashMap<Double,Integer>> loadMissingPages( HighLightData alreadyExists, int index, boolean percent){
		ArrayList<Integer> missing = new ArrayList<Integer>();
		for(int i = index - IdeaCache.backRange; i <= index + IdeaCache.forwardRange; ++i){
			if(!alreadyExists.hasCounts( i)) missing.add( i);
		}
		return  LocalIdeaDao.getInstance().queryChapterMap( this.book.mBookID, percent, missing.toArray( new Integer[0]));
	}
	
}
