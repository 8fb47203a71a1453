package zalverel.cartoon;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.localstore.TmpBookPrefs;
import app.quavinix.CartoonDownloadManager;
import app.quavinix.CartoonHeadManager;
import app.quavinix.PaintHeadCache;
import app.chm.reader.BaseBookReader;
import app.util2.StringUtils;
import zalverel.readhistory.ReadHistoryDao;
import zalverel.paint.PaintCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for a cartoon book being read.
 * Manages the book record, chapter & page positions, bookmarks,
 * page pre-caching, update-notification preferences, chapter ordering
 * and gift-box state.
 */
public class CartoonBookController implements PaintCallback {
	public static final int MODE_TWO = 2;

	public BookItem book;
	public String bookId;

	public int chapterIndex;
	public int pageIndex;

	public CartoonHeadLoader downloader;
	public CartoonPageLoader paintLoader;
	public boolean updateNotifyOn;
	public boolean giftLineOn = false;
	public ArrayList<String> loadedKeys;
	/** The reader's switch of the mobile network tip. */
	public final NetAlertConfig netAlertConfig = new NetAlertConfig();
	public Set<String> pendingKeys;
	public List<CartoonPaint> paints;

	public ListCallback paintListener = new ListCallback() {

		@Override
		public void onResult(final int action, final ParserPaints info, String url) {
			switch (action) {
			// The chapter list is applied before the message is sent, so receivers already see the
			// updated book record. Action 2 sends 910009; actions 3 and 4 send 910008.
			case 2:
				applyPaints(info);
				APP.sendMessage(910009, info);
				break;

			case 3:
			case 4:
				applyPaints(info);
				APP.sendMessage(910008, info);
				break;
			}

		}
	};

	/**
	 * Global cache of open carts, kept in access order and trimmed to two entries.
	 */
	public static class CartCache {
		/**
		 * Access-ordered map (third argument true), so get() moves a key to the end and iteration
		 * starts at the least recently used cart. trimCarts depends on this order.
		 */
		public static Map<String, cartcore> carts = new LinkedHashMap<String, cartcore>(0, 1, true);


		public static final cartcore getCart(String key) {
			if (TextUtils.isEmpty(key)) {
				return null;
			}

			synchronized (carts) {
				return carts.get(key);
			}
		}

		public static void closeAllCarts() {
			synchronized (carts) {
				for (cartcore cart : carts.values()) {
					if (cart != null) {
						cart.closeCart();

					}
				}
				carts.clear();
			}
		}

		public static final String buildCartKey(String bookId, int chapterIndex, boolean reset) {
			return CartoonBookHelper.buildCoreKey(bookId, chapterIndex, reset);
		}

		public static final void putCart(String key, cartcore cart) {
			synchronized (carts) {
				if (cart != null) {
					carts.put(key, cart);
					// Keeps at most two carts. Evicted entries are dropped from the map and
					// closed by trimCarts.
					trimCarts(carts, 2);
				}
			}
		}

		public static void trimCarts(Map<String, cartcore> cacheMap, int targetSize) {
			if (cacheMap == null || targetSize < 0) {
				return;
			}

			// Takes the carts lock on each pass and removes the first, least recently used entry
			// until size is at most targetSize. The lock is re-entrant, so calling this from
			// putCart while holding it is fine.
			while (true) {
				synchronized (carts) {
				if (cacheMap.size() > targetSize) {
					Iterator<Map.Entry<String, cartcore>> next = cacheMap.entrySet().iterator();
					Map.Entry<String, cartcore> entry = next.next();
					if (entry != null) {
						cartcore evicted = cacheMap.remove(entry.getKey());
						if (evicted != null) {
							evicted.closeCart();
						}
					} else {
						break;
					}
				} else {
					break;
				}
			}
			}
		}

	}

	/**
	 * True if the user has the new-chapter notification turned on for this series.
	 */
	public boolean isUpdateNotifyOn() {
		return updateNotifyOn;
	}

	/**
	 * Sets the cached update-notify state of the given controller and returns it.
	 */
	public static boolean setUpdateNotifyOn(CartoonBookController self, boolean enabled) {
		self.updateNotifyOn = enabled;
		return enabled;
	}

	/**
	 * Toggle the new-chapter notification for this series on the server.
	 * On success updates the local cache, reports a click event and shows a toast.
	 */
	public void toggleUpdateNotify() {
		if (StringUtils.isNullString(bookId)) {
			return;
		}
		// 1 asks the server to turn notification on, 0 to turn it off, the opposite of the current
		// cached state.
		int toOpen = updateNotifyOn ? 0 : 1;
		String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set=" + toOpen;
		PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

			@Override
			public <T> void onHttpEvent(int event, Object obj, Object... ext) {
				String result = String.valueOf(obj);
				// Event 0 shows the no-network toast; event 5 carries the response text. Toasts
				// are posted through the application handler rather than shown from the callback.
				switch (event) {
				case PluginRely.HTTP_EVENT_ON_ERROR:
					IreaderApplication.getInstance().getHandler().post(new Runnable() {

						@Override
						public void run() {
							APP.showToast(R.string.open_book_drm_no_net);
						}
					});
					break;
				case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
					if (result != null) {
						try {
							JSONObject json = new JSONObject(result);
							int code = json.optInt("code");
							if (code == 0) {
								JSONObject body = json.optJSONObject("body");
								if (body != null) {
									// The new state comes from the server's "state" field, not
									// from toOpen. If body is missing, the cached state is left as
									// it was.
									setUpdateNotifyOn(CartoonBookController.this, body.optBoolean("state"));
									// Saved locally so loadUpdateNotifyState can answer when
									// requestUpdateNotify finds no network.
									saveUpdateNotifyKey(bookId, isUpdateNotifyOn());
									//增加书籍 订阅/取消订阅 事件
									sendUpdateNoticeEvent(bookId, book.mName, isUpdateNotifyOn());
								}
								IreaderApplication.getInstance().getHandler().post(new Runnable() {

									@Override
									public void run() {
										APP.showToast(isUpdateNotifyOn() ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
									}
								});
							} else {
								IreaderApplication.getInstance().getHandler().post(new Runnable() {

									@Override
									public void run() {
										APP.showToast(R.string.toast_update_notify_failed);
									}
								});
							}
						} catch (JSONException e) {
							LOG.e(e);
							IreaderApplication.getInstance().getHandler().post(new Runnable() {

								@Override
								public void run() {
									APP.showToast(R.string.toast_update_notify_failed);
								}
							});
						}
					}
					break;

				}
			}
		};
		PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
	}


	// ----- Local helper utilities for this controller -----
	// Wraps local preference storage for update-notification subscriptions.
	public static void saveUpdateNotifyKey(String bookId, boolean subscribe) {
		String key = "serialNotify";
		String notifySps = SPHelperTemp.getInstance().getString(key, "");
		String user = Account.getInstance().getUserName();
		if (StringUtils.isNullString(user)) {
			return; // No user name; do not touch stored state.
		}
		// The stored id is the decimal hashCode of bookId followed by the user name, so the same
		// book has a separate entry for each account.
		String uniId = (bookId + user).hashCode() + "";
		List<String> notifyTexts = new ArrayList<String>();
		// A null, empty or whitespace-only stored value starts an empty list.
		if (!StringUtils.isNullString(notifySps) && !StringUtils.isNullString(notifySps.trim())) {
			notifyTexts.addAll(Arrays.asList(notifySps.split(",")));
		}
		// isExist is true when uniId was not already stored. remove() drops any earlier copy, so
		// each id appears at most once in the list.
		boolean isExist = !notifyTexts.remove(uniId);
		if (subscribe) {
			if (isExist) {
				// Only a new id can grow the list, so at 20 entries index 19 is dropped first and
				// a full list stays at 20. A re-subscribed id just moves to the front. On
				// unsubscribe the id is only removed.
				if (notifyTexts.size() >= 20) {
					notifyTexts.remove(19);
				}
			}
			notifyTexts.add(0, uniId);
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0, count = notifyTexts.size(); i < count; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(notifyTexts.get(i));
		}
		SPHelperTemp.getInstance().setString(key, sb.toString());
	}

	/**
	 * Read the update-notify state for this book and user from the local
	 * preference cache.
	 */
	public void loadUpdateNotifyState() {
		String key = "serialNotify";
		String notifySps = SPHelperTemp.getInstance().getString(key, "");
		if (StringUtils.isNullString(notifySps)) {
			updateNotifyOn = false;
			return; // Local cache empty.
		}
		String[] notifyTexts = notifySps.split(",");
		if (notifyTexts.length == 0) {
			updateNotifyOn = false;
			return;
		}
		String user = Account.getInstance().getUserName();
		if (StringUtils.isNullString(user)) {
			// Without a user name the state is left unchanged, whereas an empty cache above forces
			// it to false.
			return; // No user name; leave the state as it is.
		}
		String uniId = (bookId + user).hashCode() + "";
		for (String text : notifyTexts) {
			if (text.equals(uniId)) {
				updateNotifyOn = true;
				return;
			}
		}
		updateNotifyOn = false;
	}

	/**
	 * True if the book's over-status marks it as completed.
	 */
	public boolean isBookOver() {
		return book != null && book.mBookOverStatus == 1;
	}

	/** True if the server reported the gift box line switch as on. */
	public boolean isGiftLineOn() {
		return giftLineOn;
	}

	/**
	 * Clears the new-chapter count and records the current chapter in the
	 * read history.
	 */
	public void resetNewChapterState() {
		book.mNewChapCount = 0;
		CartoonBookHelper.updateBookInfo(book);

		int[] positions = CartoonBookHelper.parseOpenPosition(book.mReadPosition);

		CartoonPaintHead cartoonHead = CartoonHeadManager.getInstance().getCachedHead(PATH.getCartoonPaintHeadPath(bookId, positions[0] + ""));
		if (cartoonHead != null && !TextUtils.isEmpty(cartoonHead.mChapName)) {
			String chapterName = cartoonHead.mChapName;
			ReadHistoryDao.getInstance().saveReadHistory(book, positions[0], 28, chapterName);
		}
	}

	/**
	 * Opens the book record at the given chapter and page.
	 */
	public CartoonBookController(String bookId, int chapter, int page) {
		this.bookId = bookId;
		loadedKeys = new ArrayList<String>();
		downloader = new CartoonHeadLoader();
		paintLoader = new CartoonPageLoader();
		book = CartoonBookHelper.openBook(this.bookId, chapter, page);
	}

	/**
	 * Stops the loaders and releases the tasks, caches and carts held for this book.
	 */
	public void release() {
		// Loaders are stopped before the download tasks are finished and removed and the carts
		// closed.
		if (downloader != null) {
			downloader.stop();
		}
		if (paintLoader != null) {
			paintLoader.release();
		}
		CartoonDownloadManager.getInstance().finishTask(bookId + "");
		PaintHeadCache.getInstance().save(bookId);
		CartoonDownloadManager.getInstance().removeTask(bookId);
		CartoonHeadManager.getInstance().clearAllTasks();
		CartCache.closeAllCarts();//close all carts
	}

	/**
	 * Deletes the book from the database and passes it on for deletion handling.
	 */
	public void deleteBook() {
		// parseInt throws NumberFormatException if bookId is not numeric.
		DBAdapter.getInstance().deleteBookByBookId(Integer.parseInt(bookId));
		BaseBookReader.deleteBook(book);
	}

	public void startUpdateCheck() {
		// The third flag is true when the book record has unseen new chapters.
		ChapterListLoader.ListRequest request = new ChapterListLoader.ListRequest(true, true, book.mNewChapCount > 0, bookId);
		ChapterListLoader loader = new ChapterListLoader(request);
		loader.setCallback(paintListener);
		loader.start();
		requestUpdateNotify();
		requestGift();
	}

	public String getBookId() {
		return bookId;
	}

	public BookItem getBookItem() {
		return book;
	}

	public int getChapterCount() {
		int count = paints == null ? 0 : paints.size();
		// Uses the larger of the loaded list size and the count stored under "bookKey" + bookId.
		// This gives a nonzero bound before the chapter list arrives, if a count was stored
		// earlier.
		int chapterCount = TmpBookPrefs.getInstance().getInt("bookKey" + bookId, 0);
		return Math.max(count, chapterCount);
	}

	/**
	 * Returns the CartoonPaint descriptor at the given chapter index, or null
	 * if out of range / chapter list missing.
	 *
	 * @return The chapter descriptor, or null if not available.
	 */
	public CartoonPaint getPaint(int chapterIndex) {
		int count = paints == null ? 0 : paints.size();
		if (chapterIndex < 0 || chapterIndex >= count) {
			return null;
		}
		return paints.get(chapterIndex);
	}

	public String getPaintName(int chapterIndex) {
		CartoonPaint paint = getPaint(chapterIndex);
		return paint == null ? "" : paint.mPaintName;
	}

	/** Returns the chapter index parsed from the current read position. */
	public int getCurrentChapterIndex() {
		return getChapterIndexOf(getReadPosition());
	}
	/** Returns the chapter number parsed from a read-position string. */
	public int getChapterIndexOf(String readPosition) {
		// An empty position gives -1 rather than a parsed index.
		if (StringUtils.isNullString(readPosition)) {
			return -1;
		}
		return CartoonBookHelper.parseOpenPosition(readPosition)[0];
	}

	/** Returns the page index parsed from the current read position. */
	public int getCurrentPageIndex() {
		return getPageIndexOf(getReadPosition());
	}

	/** Returns the page number parsed from a read-position string. */
	public int getPageIndexOf(String readPosition) {
		if (StringUtils.isNullString(readPosition)) {
			return -1;
		}
		return CartoonBookHelper.parseOpenPosition(readPosition)[1];
	}

	/** Returns the book source identifier, or -1 if there is no book. */
	public int getBookSrc() {
		return book == null ? -1 : book.mBookSrc;
	}

	/**
	 * Set the current reading position locally and on the book record.
	 */
	public void setReadPosition(int chapterIndex, int pageIndex) {
		this.chapterIndex = chapterIndex;
		this.pageIndex = pageIndex;
		CartoonBookHelper.setReadPosition(book, chapterIndex, pageIndex);
	}

	/**
	 * Writes the book record, with the read position set last, to the database.
	 */
	public void saveReadPosition() {
		CartoonBookHelper.updateBookInfo(book);
	}

	/**
	 * A book without an online id was only imported from a file.
	 */
	public boolean isLocalBook() {
		return book == null || book.mBookID <= 0;
	}

	/** Returns the raw read-position string, or "" if there is no book. */
	public String getReadPosition() {
		return book == null ? "" : book.mReadPosition;
	}

	/**
	 * Returns the book's database id.
	 *
	 * @return The database id; -1 if there is no book.
	 */
	public long getBookDbId() {
		if (this.book == null)
			return -1;
		return book.mID;
	}

	/**
	 * Add a bookmark at the current read position. Returns false if the
	 * insert fails.
	 */
	public boolean addBookmark(String text) {
		BookMark bookMark = new BookMark();
		bookMark.mPositon = book.mReadPosition;
		bookMark.mBookID = book.mID;
		bookMark.mSummary = text;
		bookMark.mDate = System.currentTimeMillis();
		// insertBookMark returns -1 when the insert fails.
		return DBAdapter.getInstance().insertBookMark(bookMark) != -1;
	}

	/**
	 * Remove the bookmark that matches the current read position.
	 */
	public boolean removeBookmark() {
		return DBAdapter.getInstance().deleteBookMark(book.mID, book.mReadPosition);
	}

	/**
	 * True if a bookmark exists at the current read position.
	 */
	public boolean isBookmarked() {
		BookMark bookMark = new BookMark();
		// Bookmarks match on book id and the exact raw read-position string.
		bookMark.mPositon = book.mReadPosition;
		bookMark.mBookID = book.mID;
		return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(bookMark.mBookID, bookMark.mPositon);
	}

	/**
	 * Submit a chapter head download to the loader. Chapters out of range
	 * only send a message when the action code asks for it.
	 */
	public void downloadChapter(String paintHeadPath, int chapterIndex, int pageIndex, int actionCode) {
		// Chapters are numbered from 1 here. A position before the first chapter reports 910020
		// with the over flag, and only for action codes accepted by isTypeNineOrEleven.
		if (chapterIndex < 1) {
			if (CartoonBookHelper.isTypeNineOrEleven(actionCode)) {
				APP.sendMessage(910020, Boolean.valueOf(isBookOver()));
			}
			return;
		}
		int maxChapter = getChapterCount();
		// A count of 0 means unknown, so no upper bound is applied.
		if (maxChapter != 0 && chapterIndex > maxChapter) {
			if (CartoonBookHelper.isTypeNineOrEleven(actionCode)) {
				APP.sendMessage(910019, Boolean.valueOf(isBookOver()));
			}
			return;
		}
		downloader.submit(paintHeadPath, PATH.getCartoonPaintHeadPath(bookId, "" + chapterIndex), bookId, chapterIndex, pageIndex, actionCode);
	}

	/** Clear all pending page loads. */
	public void pauseLoading() {
		if (paintLoader != null) {
			paintLoader.clear();
		}
	}

	/**
	 * Hand a page to the page loader for caching.
	 */
	public void cachePaint(CartoonPaintHead.Page page, int actionCode) {
		if (paintLoader != null && page != null && page.owner != null) {
			paintLoader.loadPage(page, page.pageUrl, actionCode);
		}
	}

	/**
	 * Pre-caches the next five pages after the given position, continuing
	 * into the next chapter when the current one runs out.
	 */
	public void cachePages(CartoonPaintHead head, String bookId, int chapterIndex, int pageIndex) {
		LOG.I("LOG", "PostionCache:" + chapterIndex + "  " + pageIndex);
		if (head == null) {
			return;
		}
		int loadCount = 5;
		int startIndex = pageIndex + 1;
		int endIndex = startIndex + loadCount;
		int pageCount = head.getPageSize();
		int nextChapterIndex = chapterIndex + 1;
		ArrayList<String> currentKeys = new ArrayList<String>();
		int i = startIndex;
		for (; i < endIndex && i < pageCount; i++) {
			CartoonPaintHead.Page nextPage = head.getPage(i);
			String pageCacheKey = CartoonBookHelper.buildPageCacheKey(bookId, chapterIndex, nextPage.pageId);
			currentKeys.add(pageCacheKey);
			// Skips pages already requested by the previous call. loadedKeys is replaced by this
			// window's keys at the end, so pages that leave the window can be requested again
			// later.
			if (loadedKeys.contains(pageCacheKey)) {
				continue;
			}
			loadedKeys.add(pageCacheKey);
			cachePaint(nextPage, 10);
		}
		// Pages the current chapter could not supply come from the start of the next chapter.
		// Example: pageIndex 3 in a 6-page head gives startIndex 4 and endIndex 9. Only i = 4 and
		// 5 are loaded, then remaining = 3, so pages 1 to 3 of the next chapter are requested.
		int remaining = endIndex - i;
		if (remaining > 0) {
			String nextHeadPath = PATH.getPaintPath(bookId, nextChapterIndex + "");
			for (int nextPageIndex = 1; nextPageIndex <= remaining; nextPageIndex++) {
				String pageCacheKey = CartoonBookHelper.buildPageCacheKey(bookId, nextChapterIndex, nextPageIndex);
				currentKeys.add(pageCacheKey);
				if (loadedKeys.contains(pageCacheKey)) {
					continue;
				}
				loadedKeys.add(pageCacheKey);
				CartoonPaintHead nextCartoonpaintHead = CartoonHeadManager.getInstance()
						.getCachedHead(PATH.getCartoonPaintHeadPath(bookId, nextChapterIndex + ""));
				// With no cached head for the next chapter, the head download is started once for
				// this page and the loop stops. Without quota nothing is fetched, but the key
				// stays recorded.
				if (nextCartoonpaintHead == null) {
					//如果下一章head没有缓存到，去下载head
					if (CartoonHeadManager.getInstance().isWithinQuota(bookId, nextChapterIndex)) {
						downloadChapter(nextHeadPath, nextChapterIndex, nextPageIndex, 10);
						LOG.I("LOG", "PostionCache nextPaint:" + nextChapterIndex + "  PageIndex:" + nextPageIndex);
						break;
					}
				} else {
					CartoonPaintHead.Page nextPage = nextCartoonpaintHead.getPage(nextPageIndex);
					if (nextPage == null || nextPage.owner == null) {
						// Returns before loadedKeys is replaced, so it keeps the earlier keys plus
						// those added in this call.
						return;
					}
					cachePaint(nextPage, 10);
				}
			}
		}
		// Only keys inside the current five-page window survive to the next call.
		loadedKeys = currentKeys;
	}

	/**
	 * Returns true if the given chapter/page position is ahead of the
	 * current read position, or if the position is empty.
	 */
	public boolean isAheadOfReadPosition(String position) {
		if (StringUtils.isNullString(position))
			return true;
		int[] curChapter = CartoonBookHelper.parseOpenPosition(position);
		int[] readChapter = CartoonBookHelper.parseOpenPosition(getReadPosition());
		// Compares chapter first, then page. Example: chapter 3 page 5 against a read position of
		// chapter 3 page 2 is ahead; chapter 2 page 9 is not.
		return curChapter[0] > readChapter[0] || curChapter[0] == readChapter[0] && curChapter[1] > readChapter[1];
	}

	/**
	 * True if the chapter file exists and the chapter is not in the head
	 * manager's chapter set.
	 */
	private boolean isChapterFileReady(String path, int chapterIndex) {
		// The int is boxed to Integer for the contains check on the chapter set.
		boolean loading = CartoonHeadManager.getInstance().pendingIds.contains(chapterIndex);
		return FILE.isExist(path) && !loading;
	}

	/**
	 * Applies the parsed chapter list and its name, author and status to
	 * the book record.
	 */
	private void applyPaints(ParserPaints info) {
		if (info == null) {
			return;
		}
		paints = info.getPaints();
		if (!StringUtils.isNullString(info.mCartoonName)) {
			book.mName = info.mCartoonName;
		}
		if (!StringUtils.isNullString(info.mCartoonAuthor)) {
			book.mAuthor = info.mCartoonAuthor;
		}
		// Only the exact status "Y" marks the book as over; null or any other value sets 0, which
		// isBookOver reads.
		book.mBookOverStatus = (info.mCartoonStatus != null && info.mCartoonStatus.equals("Y")) ? 1 : 0;//cartoon status
		// The stored chapter count changes only when a list was parsed.
		if (paints != null) {
			book.mChapterCount = paints.size();
		}
		CartoonBookHelper.updateBookInfo(book);
	}

	public static void sendUpdateNoticeEvent(String bookId, String bookName, boolean isOpen) {
		EventMapData eventMapData = new EventMapData();
		eventMapData.page_type = "reading";
		eventMapData.page_name = bookName;
		eventMapData.page_key = bookId;
		eventMapData.cli_res_type = "update_notice";
		ArrayMap<String, String> ext = new ArrayMap<String, String>();
		ext.put("type", isOpen ? "open" : "close");
		eventMapData.ext = ext;
		Util.clickEvent(eventMapData);
	}

	/**
	 * Send a chapter order request and report the result to the callback.
	 */
	public void orderChapter(final String url, final OrderCallback callback) {
		// With no network the method returns without calling any callback method.
		if (Device.getNetworkType() == DeviceInfor.NET_TYPE_NONE) {
			return;
		}
		PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

			@Override
			public <T> void onHttpEvent(int event, Object obj, Object... ext) {
				String result = String.valueOf(obj);
				LOG.D("cartoon_order", "response=\n " + result);
				if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
					try {
						JSONObject json = new JSONObject(result);
						int code = json.optInt("code");
						String msg = json.optString("msg");
						if (code == 0) {
							if (callback != null) {
								callback.onSuccess();
							}
						} else if (code == 50000){
							if (callback != null){
								callback.onInsufficientBalance();
							}
						}else {
							if (callback != null) {
								callback.onFailure();
							}
							PluginRely.showToast(msg);
						}
					} catch (Exception e) {
						LOG.e(e);
						if (callback != null) {
							callback.onFailure();
						}
					}
				}
			}
		};
		LOG.D("cartoon_order", "orderUrl= " + url);
		PluginRely.getUrlString(false, url, listener, null);

	}

	/**
	 * Request the chapter gift config and turn the gift line on when the
	 * server's line switch is 1.
	 */
	public void requestGift() {
		if (Device.getNetworkType() == DeviceInfor.NET_TYPE_NONE) {
			return;
		}
		String url = URL.URL_CHAP_GIFT + "&bookId=" + bookId;
		PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

			@Override
			public <T> void onHttpEvent(int event, Object obj, Object... ext) {
				String result = String.valueOf(obj);
				if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING && result != null) {
					try {
						JSONObject json = new JSONObject(result);
						int code = json.optInt("code");
						if (code == 0) {
							JSONObject body = json.optJSONObject("body");
							if (body != null) {
								JSONObject giftBox = body.optJSONObject("giftBox");

								if (giftBox != null) {
									giftBox.optInt("giftSwitch");
									int lineSwitch = giftBox.optInt("lineSwitch");

									// giftLineOn starts false and is only ever set to true here; a
									// later response with lineSwitch other than 1 does not clear
									// it.
									if (lineSwitch == 1) {
										giftLineOn = true;
										return;
									}
								}
							}
						}
					} catch (Exception e) {
						LOG.e(e);
					}

				}
			}
		};
		PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);

	}

	/**
	 * Request the update notification state for the current book from the
	 * server. Without network, falls back to the local preferences.
	 */
	private void requestUpdateNotify() {
		if (StringUtils.isNullString(bookId)) {
			return;
		}
		// Offline, the state comes from the local list written by saveUpdateNotifyKey.
		if (Device.getNetworkType() == DeviceInfor.NET_TYPE_NONE) {
			loadUpdateNotifyState();
			return;
		}
		String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId;
		PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

			@Override
			public <T> void onHttpEvent(int event, Object obj, Object... ext) {
				String result = String.valueOf(obj);
				if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
					if (result != null) {
						try {
							JSONObject json = new JSONObject(result);
							int code = json.optInt("code");
							if (code == 0) {
								JSONObject body = json.optJSONObject("body");
								if (body != null) {
									// The fetched state is cached on this controller only; it is
									// not written to the local list.
									setUpdateNotifyOn(CartoonBookController.this, body.optBoolean("state"));
								}
							}
						} catch (JSONException e) {
							LOG.e(e);
						}
					}
				}
			}
		};
		PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
	}


	/**
	 * Whether the reader asks before loading pages over a mobile network; the setting lives in
	 * the read config.
	 */
	public static class NetAlertConfig {
		public void setNetAlertEnabled(boolean enabled) {
			CartoonHelper.setCartoonNetworkAlert(enabled);
		}
	}

	public interface OrderCallback{
		void onSuccess();
		void onFailure();
		void onInsufficientBalance();
	}

}
