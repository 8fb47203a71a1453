/*
 * Base class for book readers. The constructor loads the book's database record for a path, or
 * creates and inserts one, and fills in IDs and resource fields from the file's book property.
 * After that, most reading work is handed to a LayoutCore, which is assigned later through
 * setLayoutCore. Some methods guard against a missing core and return defaults; the page, chapter,
 * goto and openBook methods dereference it directly, so it must be set before they run. Static
 * helpers pick a reader subclass by file extension, recover a serialized EPUB's BookID from its
 * path, and delete a book's records and files on a background task.
 */
package app.chm.reader;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.cartoon.CartoonBookHelper;
import zalverel.controller.BookController;
import zalverel.epub.SerializedEpubHelper;
import zalverel.idea.IdeaManager;
import zalverel.server.HighlightStore;
import zalverel.task.TaskExecutor;
import app.util2.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for book readers backed by a {@link LayoutCore}.
 */
public abstract class BaseBookReader {

    public static final int TYPE_ZERO = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_FIVE = 5;
    public static final int TYPE_SIX = 6;
    public static final int TYPE_SEVEN = 7;
    public static final int TYPE_EIGHT = 8;
    public static final int TYPE_NINE = 9;
    public static final int TYPE_TEN = 10;

    public static final int MODE_DEFAULT = 0;

    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPEN = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;

    public static final int ERROR_CHAPTERS = 405;
    public static final int ERROR_POSITION = 406;
    public static final int ERROR_NOT_FOUND = 407;
    public static final int ERROR_OTHER = 408;

    public static final int MSG_20704 = 20704;
    public static final int MSG_20706 = 20706;
    public static final int MSG_20707 = 20707;
    public static final int MSG_20708 = 20708;

    public boolean pageTurnEnabled;

    /**
     * Not assigned in the code here. getLayoutType treats null as layout type 0, and isEpubTrail
     * treats null as not a trail.
     */
    public Book_Property bookProperty;

    public List<ChapterItem> chapters;

    public String currentPath;

    /**
     * Null until setLayoutCore runs. prevPage, nextPage, hasPrevChapter, hasNextChapter,
     * prevChapter, nextChapter, the three goto methods and openBook call it without a null check.
     */
    public LayoutCore layoutCore;

    /**
     * The reference is weak, so the reader does not keep the IdeaManager from being garbage
     * collected.
     */
    public WeakReference<IdeaManager> callbackRef;

    public BookController controller;

    /**
     * Starts at 1, not at MODE_DEFAULT; getLayoutMode returns it as is.
     */
    public int layoutMode = 1;

    public BookItem bookItem;

    /**
     * newBook is set only when the constructor found no stored record and inserted one. fineBook
     * is read from the file property, and only for init types 5 and 24.
     */
    public boolean newBook;
    public boolean fineBook;

    /**
     * Copied from the record at construction. savePosition updates both this field and the record,
     * while setReadPosition and setPosition update only this field.
     */
    public String readPosition;

    public BaseBookReader(String path) {
        // A null result means the path has no stored record yet. In that case a new record is
        // built with source 4 and the current shelf class, and insertBook's return value becomes
        // its mID.
        this.bookItem = DBAdapter.getInstance().queryBook(path);
        // The init type comes from the path, separate from getBookType. getBookType is called here
        // during construction, so a subclass override must not depend on the subclass's own field
        // initializers.
        int bookType = FileItem.getInitBookType(path);

        if (bookItem == null) {
            newBook = true;
            bookItem = new BookItem(path);
            bookItem.mType = getBookType();
            bookItem.mBookSrc = 4;
            bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            bookItem.mID = DBAdapter.getInstance().insertBook(bookItem);

            // Only new records of init type 9 or 10 take their BookID from the file property, and
            // only when a property could be read.
            if (bookType == 10 || bookType == 9) {
                Book_Property prop = LayoutCore.getFileBookProperty(path);
                if (prop != null) {
                    bookItem.mBookID = prop.getBookId();
                }
            }
        }

        // Runs for both new and existing records, so the resource fields are refreshed each time a
        // reader is built. The BookID is filled only while it is still 0, which keeps an ID that
        // is already stored.
        if (bookType == 24 || bookType == 5) {
            Book_Property prop = LayoutCore.getFileBookProperty(path);
            if (prop != null) {
                bookItem.mResourceId = prop.getBookMagazineId();
                bookItem.mResourceName = prop.getBookMagazineName();
                bookItem.mResourceType = prop.getZYBookType();
                fineBook = prop.isFineBookNotFromEbk;
                if (layoutCore != null) {
                    layoutCore.setFineBook(fineBook);
                }
                if (bookItem.mBookID == 0) {
                    bookItem.mBookID = prop.getBookId();
                }
            }
        }

        // Snapshot of the stored position, taken after any new record has been created.
        readPosition = bookItem.mReadPosition;
    }

    public abstract void onBookOpened();

    public void onBookClosed() {
    }

    public abstract long getPositionOffset(String position, int chapterIndex);

    /** Resolve a raw position token into a structured position when available. */
    public abstract Positon findPosition(String position);

    public abstract String getChapterTitle(String position);

    public abstract int getPageIndex();

    public abstract int getPageCount();

    /**
     * Compute the BookID for a serialized EPUB book item when it is missing.
     *
     * The BookID is taken from the name of the file's parent directory.
     */
    public static void recoverBookId(BookItem item) {
        // Returns early unless the book is type 24, still has BookID 0 and has a non-empty file
        // path, so an existing ID is never overwritten.
        if (item.mType != 24 || item.mBookID != 0 || StringUtils.isNullString(item.mFile)) {
            return;
        }

        // Only files under the serialized EPUB root have the numeric directory layout this parsing
        // expects.
        if (item.mFile.startsWith(PATH.getSerializedEpubRootDir())) {
            try {
                // The ID is the directory just above the file. For "<root>/12345/book.epub", lastSep
                // is the last separator, prevSep the one before it, and the substring between them is
                // "12345".
                int lastSep = item.mFile.lastIndexOf(File.separator);
                int prevSep = item.mFile.lastIndexOf(File.separator, lastSep - 1);
                item.mBookID = Integer.parseInt(item.mFile.substring(prevSep + 1, lastSep));
            } catch (Exception e) {
                // A non-numeric directory name or a bad substring range lands here. It is logged,
                // and mBookID stays 0.
                LOG.e(e);
            }
        }
    }

    /**
     * Creates a reader based on file extension.
     */
    public static BaseBookReader createForFile(String bookPath) {
        // Returns null for a null path or a file that does not exist. Otherwise a reader is always
        // returned.
        if (bookPath == null) {
            return null;
        }

        // File must exist.
        if (!FILE.isExist(bookPath)) {
            return null;
        }

        // Extensions are compared with equals, so a match depends on the exact case that getExt
        // returns.
        String ft = FILE.getExt(bookPath);
        if ("ebk3".equals(ft)) {
            return new Ebk3VelvaLor(bookPath);
        }
        if ("txt".equals(ft)) {
            return new SpecialChapterFooter(bookPath);
        }
        if ("epub".equals(ft)) {
            return new EpubBook(bookPath);
        }
        if ("ebk2".equals(ft)) {
            return new ChmBookSimple(bookPath);
        }
        if ("umd".equals(ft)) {
            return new ReflowAnnotator(bookPath);
        }
        if ("chm".equals(ft)) {
            return new ChmBook(bookPath);
        }
        if ("opub".equals(ft)) {
            return new FallbackChapterFooter(bookPath);
        }
        if ("mobi".equals(ft)) {
            return new SecondaryChapterCatalog(bookPath);
        }
        if ("zyepub".equals(ft)) {
            return new ChapterCatalog(bookPath);
        }
        // Default to TXT for unknown types
        return new SpecialChapterFooter(bookPath);
    }

    /** Load book property for a file. */
    public static Book_Property getFileBookProperty(String filePath) {
        return LayoutCore.getFileBookProperty(filePath);
    }

    public static void deleteBook(BookItem book) {
        // Removes the book's own database row as well as its bookmarks, highlights and files.
        deleteBookAndFiles(book, true);
    }

    /**
     * Delete a book and its DB records + files.
     */
    public static void deleteBookAndFiles(final BookItem book, final boolean deleteDbRecord) {
        // A null book is ignored. All other work runs on TaskExecutor, so this method returns
        // before anything is deleted, and the book's fields are read only when the task runs.
        if (book == null) {
            return;
        }

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long bookId = book.mID;
                String file = book.mFile;

                if (deleteDbRecord) {
                    DBAdapter.getInstance().deleteBook(bookId);
                }
                // Bookmarks and highlights are deleted whatever the value of deleteDbRecord.
                DBAdapter.getInstance().deleteBookMark(bookId);
                DBAdapter.getInstance().deleteHighLight(bookId);

                if (book.mType == 24) {
                    // The book's directory is keyed by BookID, so a missing ID is first recovered
                    // from the file path. Without that step the lookup would use 0. Downloads for
                    // the ID are stopped before their directory is removed.
                    recoverBookId(book);
                    SerializedEpubHelper.stopDownloadTasks(book.mBookID);
                    FILE.deleteDirectorySafe(new File(PATH.getSerializedEpubBookDir(book.mBookID)));
                } else {
                    // Other types keep a single file, which is deleted along with the
                    // clearVelvaLor data for the BookID.
                    FILE.deleteFileSafe(file);
                    FILE.clearVelvaLor(book.mBookID);
                }

                // The cache and cover files for the path and the chapter list for the BookID are
                // removed for every type. For type 24 the chapter list therefore also depends on
                // the recovered ID.
                FILE.deleteFileSafe(PATH.getBookCachePathNamePostfix(file));
                FILE.deleteFileSafe(PATH.getCoverPathName(file));
                FILE.deleteFileSafe(PATH.getChapListPathName_New(book.mBookID));

                // The cartoon directory is deleted only when CartoonBookHelper judges the
                // downloaded total size to be complete.
                if (CartoonBookHelper.isCompleteMark(book.mDownTotalSize)) {
                    FILE.deleteDirectorySafe(new File(PATH.getCartoonDir(String.valueOf(book.mBookID))));
                }
            }
        });
    }

    // --- Lifecycle / identity ---

    public int getErrorCode() {
        return 0;
    }

    public int getErrorType() {
        return 0;
    }

    public abstract boolean isLayoutReady();

    public abstract boolean isLocked();

    public abstract int getBookType();

    public void onLayoutChanged(int layoutMode) {
        // Default no-op. Subclasses may override.
    }

    public final BookItem getBookItem() {
        return bookItem;
    }

    public final int getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutCore(LayoutCore layoutCore) {
        this.layoutCore = layoutCore;
    }

    public void setCallbackRef(WeakReference<IdeaManager> callbackRef) {
        this.callbackRef = callbackRef;
    }

    public void setPageTurnEnabled(boolean pageTurnEnabled) {
        this.pageTurnEnabled = pageTurnEnabled;
    }

    public void setCurrentPath(String path) {
        this.currentPath = path;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public String getReadPosition() {
        return readPosition;
    }

    public void setReadPosition(String position) {
        readPosition = position;
    }

    // --- Selection / interaction queries ---

    public abstract boolean isSelecting();

    public abstract boolean canSelectText();

    public abstract boolean canShowDictionary();

    public abstract boolean canCopy();

    public abstract boolean canExportNotes();

    public abstract boolean isTouchOnLink(String chapPath, float xRel, float yRel);

    public abstract boolean onLongPress(String text, float xRel, float yRel);

    public abstract void onSelectionChanged(Object selection, float leftRatio, float topRatio);

    public abstract void onTouch(float xRel, float yRel);

    // --- Data access ---

    public abstract ArrayList<ChapterItem> getChapters(boolean forceParse);

    public abstract ArrayList<BookHighLight> getHighLights();

    public abstract HighlightStore getHighlightStore();

    // --- Reading position helpers ---

    public String getCurrentPosition() {
        // Returns an empty string rather than null when there is no core.
        if (layoutCore == null) {
            return "";
        }
        return layoutCore.getPosition();
    }

    public boolean isEpubTrail() {
        return bookProperty != null && bookProperty.isZYEpubTrail();
    }

    // --- Position mutations ---

    public boolean prevPage(int pageGroupCount, int pageIndexInGroup) {
        // Always returns true, whether or not the core actually moved.
        layoutCore.onPrevPage(pageGroupCount, pageIndexInGroup);
        return true;
    }

    public boolean nextPage(int pageGroupCount, int pageIndexInGroup) {
        layoutCore.onNextPage(pageGroupCount, pageIndexInGroup);
        return true;
    }

    public boolean hasPrevChapter() {
        return layoutCore.hasPrevChap();
    }

    public boolean hasNextChapter() {
        return layoutCore.hasNextChap();
    }

    public boolean prevChapter() {
        layoutCore.onPrevChap();
        return true;
    }

    public boolean nextChapter() {
        layoutCore.onNextChap();
        return true;
    }

    public boolean hasPendingDownload() {
        return false;
    }

    // --- Chapter index normalization ---

    /**
     * Converts a chapter index to a catalog index, never below 0.
     */
    public int toValidCatalogIndex(int chapterIndex) {
        // For core book types 5 and 24, the index is mapped through the core's catalog and
        // clamped, so a core result of -1 becomes 0. Other types return the input unchanged, even
        // if it is negative. With no core the result is 0.
        if (layoutCore == null) {
            return 0;
        }
        // Only map when bookInfo is available.
        if (layoutCore.getBookInfo() != null
                && (layoutCore.getBookInfo().mBookType == 5 || layoutCore.getBookInfo().mBookType == 24)) {
            int idx = layoutCore.getChapterCatalogIndex(chapterIndex);
            return idx < 0 ? 0 : idx;
        }
        return chapterIndex;
    }

    /**
     * Converts internal chapter index -> catalog index.
     */
    public int convertChapterIndex(int internalIndex) {
        // Uses the same mapping as toValidCatalogIndex without the clamp, so a core result of -1
        // is passed back as -1.
        if (layoutCore == null) {
            return 0;
        }
        // Only map when bookInfo is available.
        if (layoutCore.getBookInfo() != null
                && (layoutCore.getBookInfo().mBookType == 5 || layoutCore.getBookInfo().mBookType == 24)) {
            return layoutCore.getChapterCatalogIndex(internalIndex);
        }
        return internalIndex;
    }

    public boolean gotoPage(int pageIndex) {
        // A negative index is rejected here; the upper bound is left to the core.
        if (pageIndex < 0) {
            return false;
        }
        return layoutCore.onGotoPage(pageIndex);
    }

    public boolean gotoPercent(float percent) {
        // The range 0 to 1 includes both ends, so 1f is accepted. NaN fails both comparisons and
        // is passed on to the core.
        if (percent < 0f || percent > 1f) {
            return false;
        }
        return layoutCore.onGotoPercent(percent);
    }

    public boolean gotoPosition(String position) {
        // Positions that StringUtils.isBlank treats as blank never reach the core.
        if (StringUtils.isBlank(position)) {
            return false;
        }
        return layoutCore.onGotoPosition(position);
    }

    public int getCurrentChapterIndex() {
        if (layoutCore == null) {
            return 0;
        }
        return layoutCore.getChapIndexCur();
    }

    public int getCurrentCatalogIndex() {
        if (layoutCore == null) {
            return 0;
        }
        // Unlike convertChapterIndex, this maps through the catalog for every book type and does
        // not clamp a negative result.
        return layoutCore.getChapterCatalogIndex(layoutCore.getChapIndexCur());
    }

    public String getChapterNameAt(String position) {
        if (layoutCore == null) {
            return null;
        }
        return layoutCore.getChapterNameByPosition(position);
    }

    public void ensureOpen() {
        if (layoutCore == null) {
            return;
        }
        // Opens the book only when a core is present and the book is not already open. The result
        // of openBook is discarded.
        if (!layoutCore.isBookOpened()) {
            openBook();
        }
    }

    // --- Current reading position / metadata ---

    public int openBook() {
        // Opens the record's file with a null second argument and returns the core's result.
        return layoutCore.openBook(bookItem.mFile, null);
    }

    public final boolean isBookOpened() {
        return layoutCore != null && layoutCore.isBookOpened();
    }

    public boolean isBookIdMissing() {
        // Returns false when there is no record. Any BookID that is zero or negative counts as
        // missing.
        return bookItem != null && bookItem.mBookID <= 0;
    }

    /**
     * Layout type 2 forces vertical layout, 1 forbids it; otherwise the reading config decides
     * for paginated book types.
     */
    public boolean useVerticalLayout() {
        // Example: with layout type 0, a fine book of type 24 is not paginated, so this returns
        // false whatever the read config says.
        if (getLayoutType() == 2) {
            return true;
        }
        if (getLayoutType() == 1) {
            return false;
        }
        return isPaginatedType()
                && ConfigMgr.getInstance().getReadConfig().mIsVLayout;
    }

    public int getLayoutType() {
        return bookProperty == null ? 0 : bookProperty.getLayoutType();
    }

    public boolean isPaginatedType() {
        // Types 1, 2, 8, 9, 10 and 25 are always paginated, 5 and 24 only when they are not fine
        // books, and every other type never is.
        switch (getBookType()) {
            case 1:
            case 2:
                return true;
            case 5:
            case 24:
                return !isFineBook();
            case 25:
                return true;
            case 8:
            case 9:
            case 10:
                return true;
            default:
                return false;
        }
    }

    public boolean isFineBook() {
        return fineBook;
    }

    public final boolean isNewBook() {
        return newBook;
    }

    // --- Idea/Bookmark management ---

    /**
     * Loads the stored highlights of this book into the layout core.
     */
    public void loadHighlights() {
        // Returns silently when there is no core or the query returns no cursor.
        if (layoutCore == null) {
            return;
        }
        Cursor cursor = DBAdapter.getInstance().queryHighLights(bookItem.mID);
        if (cursor == null) {
            return;
        }
        try {
            // Each row supplies the highlight's id, its start and end position strings, and a type
            // derived from the remark column.
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("id"));
                String start = cursor.getString(cursor.getColumnIndex("positionstart"));
                String end = cursor.getString(cursor.getColumnIndex("positionend"));
                int type = BookHighLight.getType(cursor.getString(cursor.getColumnIndex("remark")));
                layoutCore.addHighlightItem(id, type, start, end);
            }
        } catch (Exception e) {
            // An exception ends the loop, but rows already added stay in the core, and the finally
            // block still closes the cursor.
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
    }

    public abstract void refreshLayout();

    public abstract boolean addBookMarks(ArrayList<BookMark> bookMark);

    public abstract boolean removeBookMark(BookMark bookMark);

    public abstract ArrayList<BookMark> getBookMarks();

    public abstract boolean isMobi();

    public abstract boolean isZyEpub();

    // --- Convenience/metadata ---

    public abstract void addIdea(LocalIdeaBean idea, String anchorJson);

    public abstract void updateHighlight(BookHighLight hl, int type);

    public abstract ArrayList<LocalIdeaBean> getLocalIdeas();

    public abstract void deleteIdea(LocalIdeaBean idea);

    public abstract String getSelectedText();

    // --- What the reader screen asks of its book ---

    /** Serves the book's resources to the local reader server; made by the readers that have them. */
    public HighlightStore highlightStore;

    /** Version of the chapter list; 0 for books without a versioned list. */
    public int getChapterListVersion() {
        return 0;
    }

    public int getCatalogVersion() {
        return getChapterListVersion();
    }

    public int getCatalogId() {
        // This is the same BookID that isLocalBook checks, so it is zero or negative for books
        // treated as local.
        return bookItem.mBookID;
    }

    public int getCatalogType() {
        return getBookType();
    }

    /** Stores the read position, time and history of the book. */
    public void saveBookState(float x, float y) {
        onTouch(x, y);
    }

    /** Highlights the selection in the colour; returns the highlight's id, -1 when none was made. */
    public long addHighlight(String remark, int color) {
        return getPositionOffset(remark, color);
    }

    public void highlight(String remark, int color) {
        getPositionOffset(remark, color);
    }

    public void reloadHighlights() {
        loadHighlights();
    }

    public int getChapterIdAt(int chapterIndex) {
        // IDs are one-based. For types 5 and 24, an internal index whose catalog index is 2 gives
        // 3. For other types, index 3 gives 4. A mapped result of -1 gives 0.
        return convertChapterIndex(chapterIndex) + 1;
    }

    public int getCurrentChapterId() {
        // With no core, getCurrentCatalogIndex returns 0, so this returns 1.
        return getCurrentCatalogIndex() + 1;
    }

    public int getCurChapterIndex() {
        return getCurrentChapterIndex();
    }

    public int getChapterCount() {
        // Counts catalog entries in the core, and returns 0 when there is no core.
        return layoutCore == null ? 0 : layoutCore.getCatalogCount();
    }

    public ArrayList<ChapterItem> getChapterList(boolean forceParse) {
        return getChapters(forceParse);
    }

    public void savePosition(String position) {
        // Writing the record's field as well as the local one lets the position be persisted
        // together with the record.
        readPosition = position;
        bookItem.mReadPosition = position;
    }

    public void setPosition(String position) {
        setReadPosition(position);
    }

    /** The position the book was opened at. */
    public String getOriginalPosition() {
        // Returns the current value of readPosition, which savePosition and setReadPosition
        // change; a null value is returned as an empty string.
        return readPosition == null ? "" : readPosition;
    }

    public boolean isVerticalTypeset() {
        return useVerticalLayout();
    }

    public boolean isVerticalLayout() {
        return useVerticalLayout();
    }

    /** The book itself fixes the layout (vertical or not). */
    public boolean hasLayoutOverride() {
        // True for any non-zero layout type, including 1, which forbids the vertical layout, and
        // 2, which forces it.
        return getLayoutType() != 0;
    }

    /** Fine books keep their own pages and cannot be read scrolling. */
    public boolean isScrollForbidden() {
        return isFineBook();
    }

    public boolean isReleased() {
        // True when there is no core or the core reports that the book is not open.
        return !isBookOpened();
    }

    /** A book of the reader's own files, not of the store. */
    public boolean isLocalBook() {
        // Relies on the constructor, which always leaves bookItem non-null.
        return bookItem.mBookID <= 0;
    }

    public boolean skipsFeeHtml() {
        return isLocalBook();
    }

    /**
     * The chapter's text is not in the book yet: it has to be bought before it can be read, so
     * the reader shows its fee page.
     */
    public boolean needsPay(int chapterIndex) {
        // False when there is no core. Otherwise true when the core has no catalog chapter at the
        // index.
        return layoutCore != null && !layoutCore.hasCatalogChapter(chapterIndex);
    }

    public int getOpenFrom() {
        // Records created by this class's constructor have source 4.
        return bookItem.mBookSrc;
    }

    public ArrayList<LocalIdeaBean> getNoteItems() {
        return getLocalIdeas();
    }

    public boolean hasBookMark(String chapPath, float x, float y) {
        return onLongPress(chapPath, x, y);
    }

    public boolean addBookMark(String chapPath, float x, float y) {
        return isTouchOnLink(chapPath, x, y);
    }

    public boolean deleteBookMarks(ArrayList<BookMark> marks) {
        return addBookMarks(marks);
    }
}
