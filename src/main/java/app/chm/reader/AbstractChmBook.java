/*
 * Base class for CHM books that opens the book on a background thread and sends progress codes to
 * a Handler. startParsing stores the handler, sets openState to 1 and runs the subclass's openBook
 * on a named thread. The subclass reports back through sendState and sendParseMessage, which do
 * nothing once onBookClosed has cleared the handler. onTouch and onSelectionChanged save the
 * book's read time to the database only while isOpen holds. Bookmarks are read and deleted through
 * DBAdapter by book or bookmark ID, and most other capability queries return fixed false, null or
 * 0 answers.
 */
package app.chm.reader;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import zalverel.server.HighlightStore;

import java.io.IOException;
import java.util.ArrayList;

public abstract class AbstractChmBook extends BaseBookReader implements
		HighlightStore {

	/** True while the book file is open for reading. */
	public abstract boolean isOpen();

	/** A CHM book has no layout-core position to open: it counts as open once its file is. */
	@Override
	public boolean isLocked() {
		return isOpen();
	}

	/**
	 * Thread started by startParsing; a second call replaces this reference without stopping the
	 * earlier thread.
	 */
	public Thread parseThread;

	/**
	 * Receives state codes and parse messages; it is null before startParsing and after
	 * onBookClosed, so sends in those windows are dropped.
	 */
	public Handler parseHandler;

	/**
	 * Set to 1 by startParsing and 0 by onBookClosed; subclasses assign other values, and ChmBook
	 * treats 3 as open.
	 */
	public int openState;

	public AbstractChmBook(String localFilePath) {
		super(localFilePath);
	}

	@Override
	public boolean addBookMarks(ArrayList<BookMark> list) {
		return DBAdapter.getInstance().deleteBookMarks(list);
	}

	@Override
	public boolean onLongPress(String href, float xPercent, float yPercent) {
		return false;
	}

	@Override
	public boolean isMobi() {
		return false;
	}

	@Override
	public boolean canExportNotes() {
		return false;
	}

	/**
	 * Posts an empty message whose what field is the state code.
	 */
	public final void sendState(int state) {
		if (this.parseHandler != null) {
			this.parseHandler.sendEmptyMessage(state);
		}
	}

	/**
	 * Opens the book on a background thread and reports progress to the handler.
	 *
	 * @param parseHandler
	 */
	public void startParsing(Handler parseHandler) {
		// Set before the thread starts so callers see a non-zero state at once.
		openState = 1;
		this.parseHandler = parseHandler;
		// openBook runs off the caller's thread; its outcome reaches the UI only through
		// parseHandler messages.
		this.parseThread = new Thread(new Runnable() {
			@Override
			public void run() {
				openBook();
			}
		});
		this.parseThread.setName("Thread_OpenParser");
		this.parseThread.start();
	}

	public abstract void parseBook() throws IOException;

	public final void sendParseMessage(Message msg) {
		if (this.parseHandler != null) {
			this.parseHandler.sendMessage(msg);
		}
	}

	@Override
	public void onBookClosed() {
		try {
			this.openState = 0;
			// Drops a pending 401 message the handler has not yet processed, so a closed book is
			// not laid out. If parseHandler is already null, the NullPointerException is caught
			// and logged, and openState stays 0.
			this.parseHandler.removeMessages(401);
			this.parseHandler = null;
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	@Override
	public String getChapterTitle(String word) {
		// Stores the argument in bookItem.mCharset and returns it unchanged; getSelectedText reads
		// the same field back.
		this.bookItem.mCharset = word;
		return word;
	}

	@Override
	public String getSelectedText() {
		return this.bookItem.mCharset;
	}

	/**
	 * Default for books without page-based bookmarks; ChmBook overrides it with a WebView-based
	 * lookup.
	 */
	public boolean hasBookmark(Object po) {
		return false;
	}
	public boolean addBookMark(Object obj, String chapName) {
		return false;
	}
	@Override
	public boolean removeBookMark(BookMark po) {
		// Deletes by the bookmark's database ID only; the other BookMark fields are ignored.
		return (DBAdapter.getInstance().deleteBookMark(po.mID));
	}

	public abstract ChapterItem getCurrentChapter(Object webView);

	public abstract String toRelativePath(String path);

	public abstract String toLocalUrl(String url);

	@Override
	public boolean canCopy() {
		return false;
	}

	@Override
	public boolean canShowDictionary() {
		return false;
	}

	@Override
	public boolean isLayoutReady() {
		return true;
	}

	@Override
	public void onTouch(float xPercent, float yPercent) {
		// Touches before the book is open are ignored, so an unopened book is never inserted into
		// the database.
		if (!this.isOpen()) {
			return;
		}

		this.bookItem.mReadTime = System.currentTimeMillis();
		// An ID of -1 means the row does not exist yet, so it is inserted; otherwise the existing
		// row is updated.
		if (this.bookItem.mID == -1) { // not yet stored in the database
			DBAdapter.getInstance().insertBook(this.bookItem);
		} else {
			DBAdapter.getInstance().updateBook(this.bookItem);
		}
	}

	@Override
	public void onSelectionChanged(Object obj, float xPercent, float yPercent) {
		if (!this.isOpen()) {
			return;
		}
		this.bookItem.mReadTime = System.currentTimeMillis();

		if (this.bookItem.mID == -1) { // not yet stored in the database
			DBAdapter.getInstance().insertBook(this.bookItem);
		} else {
			DBAdapter.getInstance().updateBook(this.bookItem);
			// With time-sorted shelves, a book that already has a row is moved to the front; a
			// newly inserted book is not moved here.
			if (BookSHUtil.isTimeSort()) {
				DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
			}
		}
	}

	@Override
	public ArrayList<BookMark> getBookMarks() {
		// Loads all bookmarks stored under this book's database ID.
		return DBAdapter.getInstance().queryBookMarksA(this.bookItem.mID);
	}
	@Override
	public ArrayList<LocalIdeaBean> getLocalIdeas() {
		return null;
	}

	@Override
	public boolean isZyEpub() {
		return false;
	}

	@Override
	public Positon findPosition(String content) {
		return null;
	}

	@Override
	public HighlightStore getHighlightStore() {
		return null;
	}

	@Override
	public ArrayList<BookHighLight> getHighLights() {
		return null;
	}
	@Override
	public boolean hasPendingDownload() {
		return false;
	}

	@Override
	public boolean isFineBook() {
		return false;
	}
	@Override
	public boolean isSelecting() {
		return false;
	}
	@Override
	public int getPageIndex() {
		return 0;
	}
	@Override
	public boolean isTouchOnLink(String href, float xPercent, float yPercent) {
		return false;
	}
	@Override
	public ArrayList<ChapterItem> getChapters(boolean forDirectory) {
		return null;
	}
}
