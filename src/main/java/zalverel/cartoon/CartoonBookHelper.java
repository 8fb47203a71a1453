/*
 * Static helpers for comic books: they create or refresh shelf records through DBAdapter, store
 * and parse the reading position, parse chapter-list and chapter-header JSON, and launch
 * ActivityCartoon and related screens through intents. addCartoonBook, createCartoonBook and
 * createCartoonBookWithAuthor build a BookItem, write its position with setReadPosition and
 * persist it with saveBook. saveBook stamps every saved record with DOWNLOADED_SIZE_MARK, which
 * isDownloadComplete later tests. Each creator sets CartoonHelper.setDataReady to true when it
 * builds a record and to false when an existing one is found. The only shared mutable state here
 * is the lazily created static decodeOptions.
 */
package zalverel.cartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonPaintHead.Page;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.ActivityCartoonChapters;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.util2.StringUtils;
import app.quavinix.CartoonHeadManager;
import app.quavinix.CartoonPaintTask;
import app.payment2.AutoOrderManager;
import app.plugin.PageRouter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画阅读模块轻量工具方法集合。
 */
public class CartoonBookHelper {

    /**
     * MARK_START and MARK_END bracket the "chapter-page" pair inside mReadPosition.
     * setReadPosition writes them and parseOpenPosition reads them, skipping exactly 3 characters
     * after MARK_START, so changing the marker length breaks parsing.
     */
    public static final String MARK_START = "$##";
    public static final String MARK_END = "##$";

    public static final int PARTIAL_SIZE_MARK = 256 * 17;
    
    /**
     * Sentinel stored in mDownTotalSize by saveBook and compared by isDownloadComplete and
     * isCompleteMark, so every book saved through this class reads as complete.
     */
    public static final int DOWNLOADED_SIZE_MARK = 257 * 17;
    
    public static BitmapFactory.Options decodeOptions;

    /**
     * Creates the options on the first call and returns that same instance afterwards; the field
     * is public and static, so any change a caller makes affects all later decodes that use it.
     */
    public static BitmapFactory.Options getDecodeOptions() {
        if (decodeOptions == null) {
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return decodeOptions;
    }

	/**
	 * Reads the book property embedded in the file; only files whose property reports a ZY cartoon
	 * are handled. The file is moved to the standard paint path, then opened at page 1 with
	 * requestCode 0, which means a plain start. Returns false for anything else.
	 */
	public static final boolean openLocalCartoon(String paintPath) {
		Book_Property property = LayoutCore
				.getFileBookProperty(paintPath);
		if (property != null && property.isZYCartoon()) {
			String bookId = String.valueOf(property.getBookId());
			String paintId = String.valueOf(property.getCartoonPaintId());
			String desPath = PATH.getPaintPath(bookId, paintId);
			// If a file already sits at the destination, no rename happens and the source file
			// stays where it is.
			if(!FILE.isExist(desPath)){
				FILE.rename(paintPath, desPath);
			}
			CartoonBookHelper.openCartoon(property.getBookId(),
					property.getCartoonPaintId(), 1, 0);
			return true;
		}
		return false;
	}
    /*******************************************************************************
     * [ 封装解析Paint：实例化杂项 ]
	 ******************************************************************************/

	public static final String KEY_BOOK_ID = "bookId";
	/**
	 * Keys read by parsePaints: the KEY_ATTR object holds bookId, bookName, totalcp, author, cs
	 * and version, while freecp and chapters are top-level arrays.
	 */
	public static final String KEY_BOOK_NAME = "bookName";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_TOTAL_CP = "totalcp";
	public static final String KEY_CARTOON_STATUS = "cs";
	public static final String KEY_ATTR = "attr";
	public static final String KEY_FREE_CHAPTERS = "freecp";
	public static final String KEY_VERSION = "version";
	public static final String KEY_CHAPTERS = "chapters";
	public static final String KEY_ID = "id";
	public static final String KEY_CHAP_ID = "chapID";
	public static final String KEY_CHAPTER_NAME = "chapterName";
	public static final String KEY_SIZE = "size";

    /**
     * 更新时间
     * 
     */
    public static final void updateBookInfo(final BookItem book) {
        // A null book is ignored. A null or empty name becomes "" so the pinyin helpers always get
        // a string.
        if (book == null) return;
        String name = TextUtils.isEmpty(book.mName) ? "" : book.mName;

        // Both pinyin forms are recomputed because callers such as createCartoonBook may have just
        // replaced mName.
        book.mPinYin = core.getPinYinStr(name);// 拼音
        book.mPinYinAll = SearchLocalBookUtil.getPinYin(name);
        book.mReadTime = System.currentTimeMillis();
        book.mLastUpdateDate = System.currentTimeMillis();
        DBAdapter.getInstance().updateBook(book);
        // The book moves to the front of the shelf only when the shelf is sorted by time;
        // otherwise its order is kept.
        if (BookSHUtil.isTimeSort()) {
            DBAdapter.getInstance().pushBookToFirstOrder(book.mID); // 更新的书本放到书架第一本
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric bookId. A new record gets
     * its file path from bookId and chapterId. An existing record only has its name replaced and
     * its times refreshed through updateBookInfo; its stored read position is not changed.
     */
    public static final BookItem createCartoonBook(String bookId, int chapterId, int pageId, String bookName) {
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId));
        if (book == null) {
            book = new BookItem(PATH.getPaintPath(bookId, String.valueOf(chapterId)));
            book.mBookID = Integer.parseInt(bookId);
            book.mReadTime = System.currentTimeMillis();
            book.mLastUpdateDate = System.currentTimeMillis();
            // The position is set before saveBook so that it is written in the same insert.
            setReadPosition(book, chapterId, pageId);
            
            book.mName = bookName;
            // saveBook returns the database id, which is needed right away to move the book to the
            // front of the shelf.
            book.mID = saveBook(book, false);
            DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
            CartoonHelper.setDataReady(true);
        } else {
            CartoonHelper.setDataReady(false);
            book.mName = bookName;
            updateBookInfo(book);
        }
        return book;
    }
    
    /**
     * Unlike createCartoonBook, an existing record is returned untouched here: the name, author
     * and type passed in are ignored, and the times are not updated.
     */
    public static final BookItem createCartoonBookWithAuthor(String bookId, int chapterId, int pageId,
            String bookName, String author, int type) {
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId));
        if (book == null) {
            book = new BookItem(PATH.getPaintPath(bookId, String.valueOf(chapterId)));
            book.mBookID = Integer.parseInt(bookId);
            book.mReadTime = System.currentTimeMillis();
            book.mLastUpdateDate = System.currentTimeMillis();
            book.mName = bookName;
            book.mAuthor = author;
            book.mBookSrc = type;
            setReadPosition(book, chapterId, pageId);
            
            book.mID = saveBook(book, false);
            DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
            CartoonHelper.setDataReady(true);
        } else {
            // false tells CartoonHelper that the data comes from an existing record, not a freshly
            // created one.
            CartoonHelper.setDataReady(false);
        }
        return book;
    }
    

    public static final boolean isDownloadComplete(
            BookItem bookItem) {
        if (bookItem != null && bookItem.mDownTotalSize == DOWNLOADED_SIZE_MARK) {
            return true;
        }
        return false;
    }
    
    /**
     * If the list file is missing, readFileText returns "", new JSONObject("") throws
     * JSONException, the error is logged and the count stays 0.
     */
    public static final int getCachedPageCount(String bookId) {
    	int count = 0;
        // 读取本地缓存文件
        final String path = PATH.getPaintListPath(bookId);
        try {
        	String jsonStr = readFileText(path);
        	ParserPaints paints = parsePaints(jsonStr);
			count = paints.getSize();
		} catch (JSONException e) {
			LOG.e(e);
		} catch (IOException e) {
			LOG.e(e);
		}
    	return count;
    }

    /**
     * Required attr fields use get* and throw JSONException when absent; freecp and chapters are
     * optional and count as empty when missing. A chapter's size defaults to 0, and the timestamp
     * defaults to 0.
     */
    public static final ParserPaints parsePaints(String paintsStr) throws JSONException{
    	JSONObject jsonPaints = new JSONObject(paintsStr);
		JSONObject jsonAttr = jsonPaints.getJSONObject(KEY_ATTR);
		JSONArray jsonFreePaints = jsonPaints.optJSONArray(KEY_FREE_CHAPTERS);
		String bookId = jsonAttr.getString(KEY_BOOK_ID);
		String bookName = jsonAttr.getString(KEY_BOOK_NAME);
		int totalPaint = jsonAttr.getInt(KEY_TOTAL_CP);
		String author = jsonAttr.getString(KEY_AUTHOR);
		String status = jsonAttr.getString(KEY_CARTOON_STATUS);
		int version = jsonAttr.getInt(KEY_VERSION);
		// KEY_TIMESTAMP is declared further down the class; optLong returns 0 when the key is
		// absent.
		long timeStamp = jsonAttr.optLong(KEY_TIMESTAMP);

		ParserPaints paints = new ParserPaints();
		paints.mVersion = version;
		paints.mCartoonId = bookId;
		paints.mCartoonAuthor = author;
		paints.mCartoonName = bookName;
		paints.mCartoonTotalPaint = totalPaint;
		paints.mCartoonStatus = status;
		paints.timeStamp = timeStamp;
		int freeCount = jsonFreePaints == null ? 0 : jsonFreePaints.length();
		List<Integer> freePaintIds = new ArrayList<Integer>(freeCount);
		for (int i = 0; i < freeCount; i++) {
			// Each freecp entry must be numeric; a non-numeric entry throws and aborts the whole
			// parse.
			freePaintIds.add(jsonFreePaints.getInt(i));
		}
		JSONArray jsonPaintArray = jsonPaints.optJSONArray(KEY_CHAPTERS);
		int paintsCount = jsonPaintArray == null ? 0 : jsonPaintArray
				.length();
		for (int i = 0; i < paintsCount; i++) {
			JSONObject jsonPaint = jsonPaintArray.getJSONObject(i);
			int paintId = jsonPaint.getInt(KEY_ID);
			String title = jsonPaint.getString(KEY_CHAPTER_NAME);
			int size = jsonPaint.optInt(KEY_SIZE);
			CartoonPaint paint = new CartoonPaint(bookId, paintId, title,
					size);
			// paintId is autoboxed, so contains compares by value. Example: freecp [1,2] makes
			// chapters 1 and 2 free and chapter 3 paid. The lookup is a linear scan for each
			// chapter.
			boolean isFree = freePaintIds.contains(paintId);
			paint.isFree = isFree;
			paints.add(paint);
		}
		return paints;
    }
    /*******************************************************************************
     * [ 打开漫画模块 ]
     ******************************************************************************/

    /**
     * 直接打开该书， 一般用于本地文件
     */
    public static final void openCartoon(int cartoonId, int paintId, int pageId, int requestCode) {
        // Passes clearTop false, so SINGLE_TOP is added. A nonzero requestCode starts the activity
        // for a result.
        startCartoonActivity(cartoonId, paintId, pageId, false, requestCode, false);
    }

    /**
     * 直接打开该书
     */
    public static final void openCartoonNoFlags(int cartoonId, int paintId, int pageId) {
        // clearTop is false here too, so startCartoonActivity still adds both SINGLE_TOP and
        // CLEAR_TOP; requestCode 0 gives a plain start.
        openCartoonReading(cartoonId, paintId, pageId, false, false);
    }
    /**
     * 打开漫画组件，可以自定义 { 是否启动书架 }
     * 
     * @param shelf --启动漫画，点击回退时是否要回到书架
     */
    public static final void openCartoonReading(int cartoonId, int paintId, int pageId, boolean clearTop,
            boolean shelf) {
        // requestCode 0 selects plain APP.startActivity instead of startActivityForResult.
        startCartoonActivity(cartoonId, paintId, pageId, clearTop, 0, shelf);
    }

    public static final BookItem openBookWithName(String cartoonId, int chapterId, int pageId, String bookName) {
        // Uses bookSrc 0 and is not a cloud import, so an existing shelf record is returned as is.
        return addCartoonBook(cartoonId, chapterId, pageId, bookName, 0 , false, null);
    }

    public static final BookItem openBook(String cartoonId, int chapterId, int pageId) {
        return openBookWithName(cartoonId, chapterId, pageId, null);
    }
    /**
     * @param bookSrc ：确定该本书从哪个入口添加， 用于给书分类使用的
     */
    public static final BookItem addCartoonBook(String cartoonId, int chapterId, int pageId,
            String bookName, int bookSrc, boolean isFromCloud, String tempName) {
        // Returns null for a null or empty id; an id that is not numeric throws
        // NumberFormatException at parseInt.
        if (StringUtils.isNullString(cartoonId)) return null;
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        // A cloud import always builds a new BookItem even when the id exists, and saveBook then
        // calls insertUpdateBook keyed by mBookID instead of a plain insert.
        if (book == null || isFromCloud) {
            book = new BookItem(PATH.getPaintPath(cartoonId, String.valueOf(chapterId)));
            // A blank name is skipped, so the name set by the BookItem constructor is kept.
            if (!StringUtils.isBlank(bookName)) {
                book.mName = bookName;
            }
            book.mBookID = Integer.parseInt(cartoonId);
            book.mReadTime = System.currentTimeMillis();
            book.mLastUpdateDate = System.currentTimeMillis();
            book.mBookSrc = bookSrc;
            setReadPosition(book, chapterId, pageId);
            book.mID = saveBook(book, isFromCloud);
            if (isFromCloud) {
                Bundle data = new Bundle();
                data.putString("cloudBookPathTmp", tempName);
                // The cloud path does not reorder the shelf or fetch a cover. It only posts
                // message 122 with the file path and the temp name under "cloudBookPathTmp".
                APP.sendMessage(122, book.mFile, data);
            } else {
                DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
                final String url =
                        URL.appendURLParam(URL.URL_COVER_DOWNLOAD + cartoonId);
                // The cover request is made only when this runs on the main thread; calls from
                // other threads skip it.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // 封面不存在时下载
                    String cover_base_path = PATH.getCoverPathName(PATH.getPaintPath(cartoonId, String.valueOf(chapterId)));
                    if (!FILE.isExist(cover_base_path)) {
                        VolleyLoader.getInstance().get(url, cover_base_path, null);
                    }
                }
            }
            CartoonHelper.setDataReady(true);
        } else {
            CartoonHelper.setDataReady(false);
        }
        return book;
    }

    /**
     * 把漫画文件移动到标准目录，并在书架中尚无该书时加入书架
     */
    public static final void importCartoonFile(String filePath, String bookId, int chapterId, int pageId,
            int bookSrc) {
        // If the book is already on the shelf, nothing happens at all, and the file is not moved
        // either.
        if (findBookById(bookId) != null) {
            return;
        }
        String paintPath = PATH.getPaintPath(bookId, String.valueOf(chapterId));
        // The file is renamed only when it is not already at the standard path, which avoids
        // renaming a file onto itself.
        if (!paintPath.equals(filePath)) {
            FILE.rename(filePath, paintPath);
        }
        addCartoonBook(bookId, chapterId, pageId, null, bookSrc, false, null);
    }

    public static final BookItem findBookById(String bookId){
    	// Empty or null ids return null; a non-numeric id throws NumberFormatException.
    	if(TextUtils.isEmpty(bookId)) return null;
    	return DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId));
    }
    
    /**
     * A null book returns -1 without touching the database. Otherwise the record is marked
     * downloaded and mType is set to 5 before it is written, and the new id is returned.
     */
    public static final long saveBook(BookItem book, final boolean isFromCloud) {
        if (book != null) {
            book.mDownTotalSize = DOWNLOADED_SIZE_MARK;
            book.mType = 5;
            if (isFromCloud) {
                return DBAdapter.getInstance().insertUpdateBook(book, book.mBookID);
            }
            return DBAdapter.getInstance().insertBook(book);
        }else {
        	return -1;
        }
    }

    public static final void setReadPosition(BookItem book, int chapterId, int pageId) {
		// Example: chapter 3, page 7 gives "$##3-7##${\"modelIndexSupport\":0}".
		book.mReadPosition = MARK_START + chapterId + "-" + pageId + MARK_END + "{\"modelIndexSupport\":0}";
	}

    /**
     * 拆分openPosition
     * 
     * @param openPosition
     * @return {章节id, 页码}，解析失败时为{1, 1}
     */
    public static final int[] parseOpenPosition(String openPosition) {
        // Defaults are filled in one at a time, so a partial parse keeps what succeeded. Example:
        // "$##5##$" splits into ["5"], sets index 0 to 5, then fails on index 1, giving {5, 1}.
        int[] paintIdAndPageId = { 1, 1 };
        final String defaultReadPosition = "Book_Cartoon";
        try {
            // A null input, missing markers or non-numeric parts all throw inside the try and fall
            // back to the defaults.
            final String changPosition =
                    openPosition.substring(openPosition.indexOf(MARK_START) + 3, openPosition.indexOf(MARK_END));
            String[] tempPosition = changPosition.split("-");
            paintIdAndPageId[0] = Integer.parseInt(tempPosition[0]);
            paintIdAndPageId[1] = Integer.parseInt(tempPosition[1]);
        } catch (Exception e) {
            LOG.E(defaultReadPosition, "convertOpenPosition(): convert error");
        }
        return paintIdAndPageId;
    }

    /*******************************************************************************
     * Chapter
     ******************************************************************************/
    public static final void openChapters(String bookId, int currPaintId, String bookName) {
        // The receiving activity reads cartoonId as a String and readingChapterId as an int.
        Intent intent = new Intent(APP.getAppContext(), ActivityCartoonChapters.class);
        intent.putExtra("cartoonId", bookId);
        intent.putExtra("bookName", bookName);
        intent.putExtra("readingChapterId", currPaintId);
        APP.startActivity(intent);
    }

    public static final boolean isInvalidPaint(CartoonPaintHead.Page paint) {
        // The extreme int values act as sentinel page ids, and these count as invalid just like a
        // null page.
        return paint == null || paint.pageId == Integer.MIN_VALUE
                || paint.pageId == Integer.MAX_VALUE;
    }

    /**
     * Applies the same test as isDownloadComplete, but to a raw mark value.
     */
    public static final boolean isCompleteMark(int mark) {
        return mark == DOWNLOADED_SIZE_MARK;
    }

    public static final void openFromHeadResult(CartoonHeadResult result) {
        CartoonPaintHead head;
        // head is assigned inside the condition; a null result or null head only shows the error
        // toast.
        if (result == null || (head = result.mHead) == null) {
            APP.showToast(R.string.book_open_error);
        } else {
            // mBookId must be numeric or parseInt throws. The book opens at page 1 with a plain
            // start and SINGLE_TOP.
            startCartoonActivity(Integer.parseInt(head.mBookId), result.mHead.mChapID, 1, false, 0, false);
        }
    }

	/*******************************************************************************
	 * [ 漫画书籍打开关闭通用功能 ]
	 ******************************************************************************/
	/**
	 * @param clearTop 为false时额外添加FLAG_ACTIVITY_SINGLE_TOP
	 * @param requestCode 为0时直接启动，否则以startActivityForResult启动
	 */
	public static final void startCartoonActivity(int cartoonId, int paintId, int pageId, boolean clearTop,
			int requestCode, boolean startShelf) {
		// paintId is clamped before the zero check, so only cartoonId 0 or pageId 0 reach the
		// error branch. Example: paintId -3 becomes 1 and still opens.
		if (paintId < 1) {
			paintId = 1;
		}
		if (cartoonId == 0 || paintId == 0 || pageId == 0) {
			APP.showToast(R.string.book_open_error);
			// Besides the toast, message 920045 is posted through APP.
			APP.sendEmptyMessage(920045);
			return;
		}
		// Negative pageIds are clamped only after the zero check. For example, pageId -2 opens
		// page 1, while pageId 0 is rejected.
		if (pageId < 1) {
			pageId = 1;
		}
		Intent intent = new Intent();
		intent.setClass(APP.getAppContext(), ActivityCartoon.class);
		// The id travels as a String extra while paintId and pageId travel as ints.
		intent.putExtra("cartoonId", String.valueOf(cartoonId));
		intent.putExtra("paintId", paintId);
		intent.putExtra("pageId", pageId);
		// The receiver must read this exact key, spelled "startShelef".
		intent.putExtra("startShelef", startShelf);
		if (!clearTop) {
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		// CLEAR_TOP is always added; clearTop only controls whether SINGLE_TOP is added as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (requestCode == 0) {
			APP.startActivity(intent);
		} else {
			APP.startActivityForResult(intent, requestCode);
		}
	}

    /**
     * bookId is handed to the dialog as the cancel payload and comes back as o; cancelling ends
     * the AutoOrderManager session for that id.
     */
    public static final void showOpeningProgress(String bookId) {
        APP.showProgressDialog(APP.getString(R.string.opening_tip),
                new APP.OnProgressCancelListener() {
                    @Override
                    public void onCancel(Object o) {
                        String bookID = (String) o;
                        AutoOrderManager.getInstance()
                                .endSession(bookID);
                    }
                }, bookId);
    }
    
    /**
     * On cancel, the CartoonHeadManager task keyed by this cartoonId is stopped.
     */
    public static final void showOpeningProgressForBook(String cartoonId) {
        APP.showProgressDialog(APP.getString(R.string.opening_tip),
                new APP.OnProgressCancelListener() {
                    @Override
                    public void onCancel(Object o) {
                        CartoonHeadManager.getInstance()
                                .stopTask((String) o);
                    }
                }, cartoonId);
    }
    
    public static final String getShareCachePath(String bookName){
        // bookName is appended directly after "Share_Cartoon_Pic" with no separator.
        return PATH.getCacheDir() +  "Share_Cartoon_Pic" + bookName;
    }
    
    /**
     * ctx is used only for the slide-in transition; the activity itself is started through the
     * application context.
     */
    public static final void startReFeeActivity(Activity ctx,String urlString){
    	Intent intent = new Intent();
		intent.setClass(APP.getAppContext(), ActivityReFee.class);
		intent.putExtra("url", urlString);
		APP.startActivity(intent);
		Util.overridePendingTransition(ctx, R.anim.slide_in_bottom_500, 0);
    }
    
    public static final int MAX_ITEMS = 2000;

    /**
     * Sorts in place, ascending by paintId; null lists and lists with fewer than two items are
     * left alone.
     */
    public static final void sortByIndex(ArrayList<CartoonPaintTask> tasks) {
        if (tasks == null || tasks.size() < 2) return;
        Collections.sort(tasks, new Comparator<CartoonPaintTask>() {
            @Override
            public int compare(CartoonPaintTask o1, CartoonPaintTask o2) {
                return o1.paintId < o2.paintId ? -1 : 1;
            }
        });
    }
    public static String getNetTypeName() {
//    	2G/3G/4G/Wifi
    	String netType = "2G";
    	// Codes 1, 2, 3 and 4 map to WIFI, 2G, 3G and 4G, -1 maps to a localized string, and any
    	// other code keeps the "2G" default.
    	int type = DeviceInfor.parserNetType();
		switch(type){
		case 1:
			netType = "WIFI";
			break;
		case 3:
			netType = "3G";
			break;
		case 4:
			netType = "4G";
			break;
		case 2:
			netType = "2G";
			break;
		case -1:
			netType = APP.getString(R.string.cartoon_net_invalid);
			break;
		}
		return netType;
	}
    
    public static String formatSize(long size) {
        // Example: 5,242,880 bytes gives "5.00MB" and 1,610,612,736 bytes gives "1.50GB". Exactly
        // 1024 MB is not greater than 1024, so it prints "1024.00MB".
        float mb = size / 1024.0f / 1024f;
        DecimalFormat df = new DecimalFormat("0.00");
        return mb > 1024f ? df.format(mb / 1024f) + "GB" : df.format(mb)
                + "MB";
    }  

    /**
     * 按屏幕宽度计算每行可显示的列数，至少为3
     */
    public static int getColumnCount(Context context) {
        // Example: with a display width of 1080 and conversions returning 45 and 345, (1080 - 45)
        // / 345 = 3 columns. Narrower screens are raised to 3.
        int count = (DeviceInfor.DisplayWidth() - Util.dipToPixel2(context, 15)) / Util.dipToPixel2(context, 115);
        return count < 3 ? 3 : count;
    }
    
    public static final void showSelectionsFragment(String id, String url, int packageSize) {
        // Returns at once when Util.inQuickClick(1500) reports a repeated tap.
        if (Util.inQuickClick(1500)) {
            return;
        }
        Fragment f =new SelectionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putInt("reqType", 28);
        bundle.putInt("totalCount", -1);
        f.setArguments(bundle);
        // The router receives the bundle, carrying id, reqType 28 and totalCount -1, together with
        // the page name "SelectionsFragment".
        PageRouter.dispatchUrl(true, APP.getCurrActivity(), PageRouter.buildPageUrl("SelectionsFragment"), bundle, -1, true);
    }
    
    public static final String SEPARATOR = "-";
    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_ONE_ALT = 1;
    public static final int STATE_ENABLED = 1;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_EIGHT = 8;
    /**
     * Example: ("12", 3, 4) gives "PageCache_12_3_4".
     */
    public static String buildPageCacheKey(String bookId, int chapterId, int pageId) {
	return "PageCache_" + bookId + "_" + chapterId
		+ "_" + pageId;
    }

    /**
     * Example: ("3", 4, true) gives "Core_3_4_true".
     */
    public static String buildCoreKey(String chapterId, int pageId, boolean isForward) {
	return "Core_" + chapterId + "_" + pageId
		+ "_" + isForward;
    }

    /**
     * Example: ("12", 3) gives "12_3".
     */
    public static String buildPaintKey(String bookId, int chapterId) {
	return bookId + "_" + chapterId;
    }
    
	/**
	 * True only for the values 9 and 11.
	 */
	public static final boolean isTypeNineOrEleven(final int mOpenTypeLandScape) {
		return 11 == mOpenTypeLandScape
				|| mOpenTypeLandScape == 9;
	}

	public static final boolean isTypeTwo(final int mOpenTypeLandScape) {
		return 2 == mOpenTypeLandScape;
	}

    /**
     * Keys used by parseHeader. The header JSON uses "bookID" (KEY_BOOK_ID_UPPER), while the
     * chapter-list JSON uses "bookId"; KEY_READ_TYPE and KEY_READ_TYPE_ALT hold the same string.
     */
    public static final String KEY_INITIAL_OPEN_TYPE = "initialOpenType";
    public static final String KEY_CUSTOM_OPEN_TYPE = "customOpenType";
	public static final String KEY_CHAP_NAME = "chapName";
	public static final String KEY_OPEN_TYPE = "openType";
	public static final String KEY_READ_TYPE = "readType";
	public static final String KEY_READ_TYPE_ALT = "readType";
	public static final String KEY_PAGE_LIST = "pageList";
	public static final String KEY_BOOK_ID_ALT = "bookId";
	public static final String KEY_BOOK_ID_UPPER = "bookID";
	public static final String KEY_BOOK_NAME_ALT = "bookName";
	public static final String KEY_EPUB_URL = "epubURL";
	public static final String KEY_INDEX = "index";
	public static final String KEY_TYPE = "type";
	public static final String KEY_URL = "url";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_SIZE_LEGACY = "size";
    public static final String KEY_PAGE_COUNT = "pageCount";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String MSG_FILE_MISSING = "File is No exsit";
    public static final String MSG_CARTOON_ID_NULL = "cartoonId is null";
    public static final int ERROR_CODE_INVALID = -100009;
    public static final String MSG_PARSE_ERROR = "File is Parser Error";
    

	
	/**
	 * 解析漫画头数据，高度超过1000的大图按1000拆分为多页
	 * 
	 * @param headerStr
	 * @return 解析失败时为null
	 */
	public static final CartoonPaintHead parseHeader(String headerStr) {
		// Blank or null input returns null before any parsing.
		if (StringUtils.isBlank(headerStr)) {
			return null;
		}
		CartoonPaintHead header = null;
		try {
			JSONObject jsonObj = new JSONObject(headerStr);
			header = new CartoonPaintHead();
			// bookID, bookName, chapID and chapName are required; a missing one throws and the
			// whole header becomes null.
			header.mBookId = jsonObj.getString(CartoonBookHelper.KEY_BOOK_ID_UPPER);
			header.mBookName = jsonObj.getString(CartoonBookHelper.KEY_BOOK_NAME);
			header.mChapID = jsonObj.getInt(CartoonBookHelper.KEY_CHAP_ID);
			header.mChapName = jsonObj.getString(CartoonBookHelper.KEY_CHAP_NAME);
			// epubURL, readType and openType are optional and default to "" or 0.
			header.mEpubURL = jsonObj.optString(CartoonBookHelper.KEY_EPUB_URL);
			header.mReadType = jsonObj.optInt(CartoonBookHelper.KEY_READ_TYPE_ALT);
			header.mOpenType = jsonObj.optInt(CartoonBookHelper.KEY_OPEN_TYPE);
			
			// pageList is required, because getJSONArray throws when it is missing; an empty array
			// leaves mPages as the header created it.
			JSONArray pages = jsonObj.getJSONArray(CartoonBookHelper.KEY_PAGE_LIST);
			if (pages != null && pages.length() > 0) {
				Page picture = null;
				int len = pages.length();
				int mapPageNo = 0;
				List<Page> pageList = new ArrayList<Page>();
				for (int i = 0; i < len; i++) {
					picture = new Page(header);
					JSONObject obj = pages.getJSONObject(i);
					picture.pageId = obj.getInt(CartoonBookHelper.KEY_INDEX);
					picture.pageName = obj.getString(CartoonBookHelper.KEY_TYPE);
					picture.pageUrl = obj.getString(CartoonBookHelper.KEY_URL);
					// The value under "width" goes into pageHeightValue and the value under
					// "height" goes into pageSize; pageSize is the number that drives slicing
					// below.
					picture.pageHeightValue = obj.getInt(CartoonBookHelper.KEY_WIDTH);
					picture.pageSize = obj.getInt(CartoonBookHelper.KEY_HEIGHT);
					picture.orderIndex = obj.optInt(CartoonBookHelper.KEY_SIZE_LEGACY);
					picture.owner = header;
					// pageScale keeps the JSON index before pageId is renumbered.
					picture.pageScale = picture.pageId;
					picture.pageHeight = 0;
					// An unsliced page spans the band from 0 to its full pageSize.
					picture.pageWidth = picture.pageSize;
					
					// A single large page switches the whole header to line reading, not just that
					// page.
					if (picture.isLargePage()) {
						header.changeReaderTypeToLine();						
					}
					
					boolean big = picture.isLargePage();
					
					if (big) {
						// Pages for which isLargePage() is true are cut into slices 1000 pixels
						// high that all reuse the source URL. pageHeight/pageWidth (top/bottom) give each
						// slice's band in the source image. For a height of 2500, count is 2 and
						// mode is 500, giving three slices covering 0-1000, 1000-2000 and
						// 2000-2500.
						int mode = picture.pageSize % 1000;
						// count is the number of full 1000-pixel slices. Example: if isLargePage
						// holds for a height of 3000, mode is 0 and three slices cover 0-3000,
						// with no remainder slice.
						int count = picture.pageSize / 1000;
						
						for (int j = 0; j < count; j++) {
							Page sub = new Page(header);
							sub.pageName = picture.pageName;
							sub.pageHeightValue = picture.pageHeightValue;
							sub.pageUrl = picture.pageUrl;
							sub.pageScale = picture.pageId;
							sub.pageSize = 1000;
							// Slice ids continue the running mapPageNo, so ids stay consecutive
							// across the whole chapter while pageScale keeps the JSON index.
							// With mapPageNo at 4 and three slices, the ids are 5, 6 and 7, and
							// mapPageNo ends at 7.
							sub.pageId = mapPageNo + j + 1;
							sub.pageHeight = j * 1000;
							sub.pageWidth = sub.pageHeight
									+ 1000;
							sub.orderIndex = picture.orderIndex;
							sub.owner = header;
							pageList.add(sub);
						}
						if (mode != 0) {
							Page sub = new Page(header);
							sub.pageName = picture.pageName;
							sub.pageHeightValue = picture.pageHeightValue;
							sub.pageUrl = picture.pageUrl;
							sub.pageScale = picture.pageId;
							sub.pageSize = mode;
							// The remainder slice takes the id after the last full slice;
							// mapPageNo++ here and += count below together advance by count + 1.
							sub.pageId = mapPageNo + count + 1;
							sub.pageHeight = count * 1000;
							sub.pageWidth = sub.pageHeight + mode;
							sub.orderIndex = picture.orderIndex;
							sub.owner = header;
							pageList.add(sub);
							mapPageNo++;
						}
						mapPageNo += count;						
					} else {
						mapPageNo++;
						// Small pages are renumbered too, so pageId is the sequential position and
						// the JSON index survives only in pageScale.
						picture.pageId = mapPageNo;
						pageList.add(picture);
					}
				}
				// When no pages were built, mPages is not assigned.
				if (pageList.size() > 0) {
					header.mPages = pageList;
				}
			}
		} catch (JSONException e) {
			// Any JSON failure discards the partly built header and returns null.
			header = null;
			LOG.E("CartoonLoader", "parseHeader()---json parse exception");
		}
		return header;
	}
	/**
	 * 读取文件内容到字符串，文件不存在时返回空串
	 * @throws IOException 
	 */
	public static final String readFileText(String filePath) throws IOException {
		File file = new File(filePath);
		// A missing file returns an empty string, so JSON callers such as getCachedPageCount then
		// fail to parse and log instead.
		if (!file.exists()) {
			return "";
		}
		BufferedInputStream input = null;
		ByteArrayOutputStream output = null;
		try {
			output = new ByteArrayOutputStream();
			input = new BufferedInputStream(new FileInputStream(file));
			int readLength = 0;
			byte[] tempBA = new byte[4096];
	        // Copies 4096-byte chunks until read returns -1 at end of file.
	        while ((readLength = input.read(tempBA, 0, 4096)) > 0) {
	        	output.write(tempBA, 0, readLength);
	        }
	        // The bytes are decoded as UTF-8 regardless of the platform default charset.
	        return new String(output.toByteArray(),"utf-8");
		}finally{
			// Both streams are closed in finally, so they are released even when reading throws.
			FILE.close(input);
			FILE.close(output);
		}
	}
	/**
	 * 位图转为byte{}
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		// Writes 4 bytes per pixel in row-major order at (y * width + x) * 4, taking the color int
		// from its lowest byte up. Example: 0xFF102030 is stored as 0x30, 0x20, 0x10, 0xFF.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		byte[] bytes = new byte[width * height * 4];
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) {
				int pixel = bitmap.getPixel(x, y);
				int offset = (y * width + x) * 4;
				bytes[offset] = ((byte) (pixel & 0xFF));
				bytes[(offset + 1)] = ((byte) (pixel >> 8 & 0xFF));
				bytes[(offset + 2)] = ((byte) (pixel >> 16 & 0xFF));
				bytes[(offset + 3)] = ((byte) (pixel >> 24 & 0xFF));
			}
		return bytes;
	}
}
