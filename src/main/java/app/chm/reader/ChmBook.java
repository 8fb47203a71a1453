/*
 * Opens a CHM file, builds its chapter list and serves the book's entries to a WebView, tracking
 * reading position and bookmarks by each page's path inside the book. openBook runs on the parse
 * thread: it calls parseBook, turns the saved read position into a local URL, and sends message
 * 401 carrying a LayoutSpec with that URL and the saved offsets; any failure sends 402 instead.
 * URLs loaded in the WebView are mapped back to in-book paths with toRelativePath. Paths that are
 * null or contain "://" are outside the book, so bookmarks, chapter lookup and position saving
 * skip them. writeResource is synchronized and prefixes HTML pages with a scroll-script tag that
 * it also serves.
 */
package app.chm.reader;

import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import zalverel.server.PlayUrlBuilder;
import zalverel.server.ResourceStreamUtils;
import zalverel.chm.ChmEntry;
import zalverel.chm.ChmChapter;
import zalverel.chm.ChmFile;
import zalverel.chm.ChmFileReader;
import zalverel.layout.LayoutSpec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ChmBook extends AbstractChmBook {

	/**
	 * Prepended to each entry served with MIME type text/html; the browser then requests the
	 * script, and writeResource answers that request from scrollScript.
	 */
	public static String scrollScriptTag = "<script src='ZHANGYUEscroll.js'></script>";
	/**
	 * initialize() starts a timer that scrolls the window down one pixel every 60 ms, and sc()
	 * clears that timer.
	 */
	public static String scrollScript = "" +
			"var currentpos, timer; \r\n" +
			" function initialize() {\r\n" +
			" timer = setInterval(\"scrollwindow()\", 60); }\r\n" +
			"  function sc() {\r\n" +
			" clearInterval(timer);\r\n }\r\n" +
			"  function scrollwindow() {\r\n" +
			"  window.scrollBy(0, 1);\r\n" +
			"   }\r\n"; // scroll function for the page
	/**
	 * Holds the chapter list returned by getChapters; it is filled by parseBook and released in
	 * onBookClosed.
	 */
	public ChmFileReader chmFile = new ChmFileReader();

	/**
	 * Last HTML entry served by writeResource; non-HTML entries leave it unchanged.
	 */
	public ChmEntry currentEntry;
	public ChmFile chmHelper = new ChmFile();
	public String readPositionUrl;
	/**
	 * True only when hasSingleFile held and writeSingleFile succeeded; this decides whether
	 * chapters come from parseHhc.
	 */
	public boolean hhcLoaded;

	public ChmBook(String localFilePath) {
		super(localFilePath);
		bookItem.mType = 3;

		PlayUrlBuilder.getInstance().bind(this, 0);
	}

	/**
	 * Null or empty input becomes "". With the builder enabled, a "/" is inserted only for a
	 * non-empty path lacking one: "a.htm" becomes base+"/a.htm", "/a.htm" stays base+"/a.htm", and
	 * "" gives base. Otherwise chmHelper resolves the path.
	 */
	private String resolveLocalPath(String internalPathPart) {

		if (internalPathPart == null || "".equals(internalPathPart))
			internalPathPart = "";
		if (PlayUrlBuilder.getInstance().isEnabled()) {
			if (internalPathPart.length() > 0 && internalPathPart.charAt(0) != '/') {
				return PlayUrlBuilder.getInstance().getBaseUrl() + "/" + internalPathPart;
			}
			return PlayUrlBuilder.getInstance().getBaseUrl() + internalPathPart;
		}
		return this.chmHelper.resolvePath(internalPathPart);
	}

	/**
	 * Whether the address is missing or a full URL rather than a path inside the book.
	 *
	 * @param uri
	 * @return
	 */
	private boolean isAbsoluteUrl(String uri) {
		return uri == null || uri.contains("://");
	}

	@Override
	public int openBook() {
		// State 400 is sent before parsing begins.
		sendState(400);
		try {
			parseBook();
		} catch (Exception e) {
			LOG.e(e);
			sendState(402);
			return -1;
		}
		// A null or empty saved position falls back to the book's title page inside toLocalUrl.
		readPositionUrl = toLocalUrl(bookItem.mReadPosition);
		LayoutSpec layoutSpec = new LayoutSpec();
		layoutSpec.unit = readPositionUrl;
		layoutSpec.scale = bookItem.mReadOffsetX;
		layoutSpec.spacing = bookItem.mReadOffsetY;
		// Set before the 401 message is sent, so isOpen is already true when the handler receives
		// it.
		openState = 3;
		Message msg = new Message();
		msg.what = 401;
		msg.obj = layoutSpec;
		sendParseMessage(msg);
		return 1;
	}

	public boolean removeBookmark(WebView webview) {
		String currentPath;
		if (webview != null) {
			currentPath = toRelativePath(webview.getOriginalUrl());
		} else {
			return false;
		}
		// Pages outside the book have no in-book path, so there is nothing to delete.
		if (this.isAbsoluteUrl(currentPath)) {
			return false;
		}
		return (DBAdapter.getInstance().deleteBookMark(bookItem.mID, currentPath));
	}

	@Override
	public void parseBook() throws IOException {
		// Destination for the extracted single file that parseHhc reads when hhcLoaded is true.
		String chmFilePath = PATH.getHHCFilePathName(bookItem.mFile);
		chmHelper.init(bookItem.mFile, PATH.getCacheDir());
		// The exception is thrown only when the helper is not cancelled and open fails. When
		// isCancelled is true, open is skipped and parsing continues.
		if (!chmHelper.isCancelled() && !chmHelper.open(false)) {
			throw new IOException("Read Fail");
		}
		// Filled only when unset, so a value already on bookItem is kept.
		if (bookItem.mCharset == null)
			bookItem.mCharset = chmHelper.getBaseDir();
		if (chmHelper.hasSingleFile())
			hhcLoaded = chmHelper.writeSingleFile(chmFilePath);

		// If the single file was written, it is parsed for chapters; otherwise the helper fills
		// chmFile's chapter list directly.
		if (chmHelper.hasSingleFile() && hhcLoaded) {
			chmFile.parseHhc(chmFilePath, chmHelper.getBaseDir());
		} else {
			chmHelper.getChapters(chmFile.getChapters());
		}
	}

	public String getDefaultPage() {
		return chmHelper.getTitle();
	}

	@Override
	public boolean hasBookmark(Object obj) {
		WebView webView = (WebView) obj;
		String path;
		if (webView != null) {
			path = toRelativePath(webView.getOriginalUrl());
		} else {
			return false;
		}
		if (this.isAbsoluteUrl(path)) {
			return false;
		}
		// The BookMark only carries the book ID and path into the existence query.
		BookMark po = new BookMark();
		po.mBookID = bookItem.mID;
		po.mPositon = path;
		return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(po.mBookID, po.mPositon);
	}

	@Override
	public String toRelativePath(String absoluteUrl) {
		if (absoluteUrl == null) {
			return absoluteUrl;
		}
		String extractRootR = PlayUrlBuilder.getInstance().getBaseUrl();
		int index = absoluteUrl.indexOf(chmHelper.getExtractRoot());
		if (-1 != index) {
			absoluteUrl = absoluteUrl.substring(index + chmHelper.getExtractRootLength());
		} else {
			index = absoluteUrl.indexOf(extractRootR);
			if (-1 != index) {
				// The extra 1 skips the "/" that resolveLocalPath inserts after the base URL.
				absoluteUrl = absoluteUrl.substring(index + extractRootR.length() + 1);
			}
		}
		return absoluteUrl;
	}

	@Override
	public synchronized boolean writeResource(OutputStream outStream, String urlR, int mountPoint, int historyId) throws IOException {
		// Decoded first so percent-escaped names match entry names and the script path.
		urlR = Uri.decode(urlR);
		ChmEntry entry = this.chmHelper.findFileEntry(urlR);
		byte[] bytes;
		// The script request is answered from memory, whether or not an entry was found.
		if ("/ZHANGYUEscroll.js".equals(urlR)) {
			bytes = scrollScript.getBytes(this.chmHelper.getBaseDir());
			ResourceStreamUtils.writeHeader(outStream, bytes.length, "application/x-javascript");
			outStream.write(bytes);
			outStream.flush();
		} else if (entry == null) {
			ResourceStreamUtils.writeNotFound(outStream, urlR);
		} else {
			String mime = ResourceStreamUtils.getMimeType(urlR);
			// The declared length is tag bytes plus entry length, because the tag is written
			// before the entry body.
			if (mime.equals("text/html")) {
				bytes = scrollScriptTag.getBytes(this.chmHelper.getBaseDir());
				ResourceStreamUtils.writeHeader(outStream, bytes.length + entry.length, mime);
				ResourceStreamUtils.writeBytes(outStream, bytes);
				this.chmHelper.writeEntry(outStream, entry);
				currentEntry = entry;
			} else {
				ResourceStreamUtils.writeHeader(outStream, entry.length, mime);
				this.chmHelper.writeEntry(outStream, entry);

			}
		}
		// Returns true in every branch; a missing entry gets a not-found response rather than
		// false.
		return true;
	}

	@Override
	public ChapterItem getCurrentChapter(Object obj) {
		WebView webView = (WebView) obj;
		ChapterItem resultChap = null;
		String path;
		if (webView != null) {
			path = toRelativePath(webView.getOriginalUrl());
		} else {
			return resultChap;
		}
		if (this.isAbsoluteUrl(path)) {
			return null;
		}
		// getChapters ignores its flag and returns chmFile's list.
		ArrayList<ChapterItem> chapterGot = this.getChapters(true);
		boolean isFindChap = false;
		// Keeps the last chapter in the first run of consecutive entries whose path matches, raw
		// or decoded, and stops at the first mismatch after a match. For paths [x, y, y, z, y] and
		// path y, index 2 is returned and index 4 is never reached.
		for (int index = 0, chapCount = chapterGot.size(); index < chapCount; ++index) {
			ChmChapter chapter = (ChmChapter) chapterGot.get(index);
			if (!path.equals(chapter.getPath()) && !Uri.decode(path).equals(chapter.getPath())) {
				if (isFindChap) {
					break;
				}
			} else {
				isFindChap = true;
				resultChap = chapterGot.get(index);
			}
		}
		return resultChap;
	}

	@Override
	public boolean addBookMark(Object obj, String summary) {
		WebView webView = (WebView) obj;
		String path;
		if (webView != null) {
			path = this.toRelativePath(webView.getOriginalUrl());
		} else {
			return false;
		}
		if (isAbsoluteUrl(path)) {
			return false;
		}
		BookMark bookMark = new BookMark();
		bookMark.mBookID = bookItem.mID;
		bookMark.mPositon = path;
		// Percent is 0 because a CHM position is a page path, not an offset.
		bookMark.mPercent = 0;
		bookMark.mSummary = summary;
		bookMark.mDate = System.currentTimeMillis();
		// insertBookMark returns -1 on failure, which becomes false.
		return (DBAdapter.getInstance().insertBookMark(bookMark) != -1);
	}

	@Override
	public void onBookClosed() {
		if (this.chmFile != null) {
			this.chmFile.release();
		}
		if (this.chmHelper != null) {
			LOG.E("LOG", "CHM CLOSE");
			this.chmHelper.cancel();
		}
		// The parent clears the handler and resets openState after the CHM resources are released.
		super.onBookClosed();
	}

	@Override
	public boolean isOpen() {
		return this.openState == 3;
	}

	@Override
	public String toLocalUrl(String relativeUrl) {
		if (relativeUrl == null || "".equals(relativeUrl)) {
			relativeUrl = this.chmHelper.getTitle();
		}
		return this.resolveLocalPath(relativeUrl);
	}

	@Override
	public void onSelectionChanged(Object obj, float xPercent, float yPercent) {
		// For an external URL, only the read time is saved here and the method returns early,
		// skipping the parent's isOpen check. For an in-book page, the position fields are filled
		// first and the parent then saves them. Exceptions are logged, and the parent still runs.
		try {
			WebView webView = (WebView) obj;
			if (webView != null) {
				String path = toRelativePath(webView.getOriginalUrl());
				if (isAbsoluteUrl(path)) {// PagePath is URL not path
					bookItem.mReadTime = System.currentTimeMillis();
					if (bookItem.mID == -1) { // not yet stored in the database
						DBAdapter.getInstance().insertBook(bookItem);
					} else {
						DBAdapter.getInstance().updateBook(bookItem);
						if (BookSHUtil.isTimeSort()) {
							DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
						}
					}
					return;
				} else {
					String webTitle = webView.getTitle();
					if (webTitle != null) {
						bookItem.mLastPageTitle = webTitle;
					}
					// Falls back to the path only if no title was ever stored, so an earlier title
					// survives a null page title.
					if (bookItem.mLastPageTitle == null) {
						bookItem.mLastPageTitle = path;
					}
					bookItem.mReadPosition = path;
					bookItem.mReadOffsetX = xPercent;
					bookItem.mReadOffsetY = yPercent;
					// Stored as a whole-number percent, so a scale of 1.5 gives 150.
					bookItem.mReadZoom = (int) (webView.getScale() * 100F);
					bookItem.setLastDate();
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		super.onSelectionChanged(obj, xPercent, yPercent);
	}

	@Override
	public ArrayList<ChapterItem> getChapters(boolean absolutePath) {
		return chmFile.getChapters();
	}

	@Override
	public int getPageCount() {
		return 0;
	}

	@Override
	public int getBookType() {
		return 3;
	}

	@Override
	public void addIdea(LocalIdeaBean idea, String posJson) {

	}

	@Override
	public void deleteIdea(LocalIdeaBean idea) {

	}

	@Override
	public void refreshLayout() {

	}

	@Override
	public boolean canSelectText() {
		return false;
	}

	@Override
	public boolean isSelecting() {
		return true;
	}

	@Override
	public boolean isRangeSupported() {
		return false;
	}

	@Override
	public void onBookOpened() {

	}

	@Override
	public Positon findPosition(String content) {
		return null;
	}

	@Override
	public void updateHighlight(BookHighLight hl, int action) {

	}

	@Override
	public long getPositionOffset(String position, int offSet) {
		return 0;
	}

    /**
     * Delegates to addBookMark, whose name differs only in letter case.
     */
    public boolean addBookmark(Object obj, String summary) {
        return addBookMark(obj, summary);
    }
}
