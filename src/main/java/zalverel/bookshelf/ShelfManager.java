/*
 * Holds the in-memory shelf as a singleton. books maps each uniqueId to its BookHolder, and
 * bookshelfItems is the subset whose bookClass is a folder-type shelf. lastBookId remembers the
 * most recently added id until that book is removed. Add and remove methods keep both maps in
 * step: the plain variants then call notifySizeListeners, which posts the current count to
 * registered listeners on the main thread, while the Silently variants skip that call. The isAll
 * and count helpers scan books by bookType and bookId, and the copy methods hand out snapshots
 * that callers can iterate without holding the lock.
 */
package zalverel.bookshelf;

import android.os.Handler;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.listen.AudioPlayManager;
import app.bookshelf.links.BookshelfSyncManager;
import app.reader.model.BookHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 提供书架核心的内存态、模式状态和基础变更入口。
 */
public class ShelfManager {

    /**
     * Upper bound on the size of the list that getShareableBooks returns.
     */
    public static final int MAX_SHARE_COUNT = 100;
    public static ShelfManager instance;
    /**
     * Keyed by uniqueId. Most mutators are synchronized on this instance, but the scan helpers
     * read the map without the lock, and getBooksMap exposes it directly.
     */
    public ConcurrentHashMap<Long, BookHolder> books = new ConcurrentHashMap<>();
    /**
     * Set to the uniqueId of the last book added and reset to -1 when that same book is removed;
     * -1 also means no book.
     */
    public long lastBookId = -1L;
    /**
     * Filled only alongside books, and only with entries whose bookClass passes
     * DBAdapter.isFolderTypeBookShelf at add time.
     */
    public ConcurrentHashMap<Long, BookHolder> bookshelfItems = new ConcurrentHashMap<>();
    /**
     * Read and changed under this instance's lock in addSizeListener, removeSizeListener and
     * notifySizeListeners.
     */
    public final LinkedList<ShelfSizeListener> sizeListeners = new LinkedList<>();
    public BookShelfFragment.ShelfMode shelfMode = BookShelfFragment.ShelfMode.Normal;
    public boolean loaded;

    /**
     * 书架书籍数量变化监听。
     */
    public interface ShelfSizeListener {
        void onSizeChanged(int size);
    }

    public static ShelfManager getInstance() {
        // Creates the instance on first call and checks again under the class lock before building
        // it.
        if (instance == null) {
            synchronized (ShelfManager.class) {
                if (instance == null) {
                    instance = new ShelfManager();
                }
            }
        }
        return instance;
    }

    public boolean isAllSpecial() {
        // Returns true when every book either has bookId 0 or is of type 26 or 27 with a positive
        // bookId; an empty shelf gives true. Example: {bookId 0 type 1, bookId 5 type 26} gives
        // true, and adding bookId 7 type 1 makes it false.
        if (books == null) {
            return false;
        }
        boolean allSpecial = true;
        for (BookHolder book : books.values()) {
            if (book == null) {
                allSpecial = false;
            } else if (book.bookId != 0 && ((book.bookType != 26 && book.bookType != 27)
                    || book.bookId <= 0)) {
                allSpecial = false;
            }
            if (!allSpecial) {
                break;
            }
        }
        return allSpecial;
    }

    public long getFirstBookId() {
        // Returns the uniqueId of the first book met while iterating the map, which follows hash
        // order rather than add order, or -1 when the shelf is empty.
        if (books == null) {
            return -1;
        }
        long bookId = -1L;
        for (BookHolder book : books.values()) {
            if (book != null) {
                bookId = book.uniqueId;
                break;
            }
        }
        return bookId;
    }

    public synchronized void removeFromBookshelf(Long uniqueId) {
        if (bookshelfItems.containsKey(uniqueId)) {
            bookshelfItems.remove(uniqueId);
        }
    }

    public synchronized void removeSizeListener(ShelfSizeListener listener) {
        sizeListeners.remove(listener);
    }

    public synchronized void setShelfMode(BookShelfFragment.ShelfMode mode) {
        shelfMode = mode;
    }

    public ConcurrentHashMap<Long, BookHolder> copyBooks() {
        // Shallow copy: a new map holding the same BookHolder objects, so edits to a holder show
        // in both maps.
        ConcurrentHashMap<Long, BookHolder> copied = new ConcurrentHashMap<>();
        copied.putAll(books);
        return copied;
    }

    public synchronized boolean addBook(BookHolder book) {
        // Rejects null or an existing uniqueId, returning false without notifying. Otherwise it
        // records lastBookId, adds the book to books (and to bookshelfItems for folder-type
        // classes), then posts the new size.
        if (book != null && !books.containsKey(book.uniqueId)) {
            lastBookId = book.uniqueId;
            books.put(book.uniqueId, book);
            if (DBAdapter.isFolderTypeBookShelf(book.bookClass)) {
                bookshelfItems.put(book.uniqueId, book);
            }
            notifySizeListeners();
            return true;
        }
        return false;
    }

    /**
     * 判断当前书架中是否没有任何可见书籍。
     */
    public boolean isAllIneligible() {
        // Stops at the first book that isVisibleBook accepts; an empty shelf gives true.
        if (books == null) {
            return false;
        }
        boolean allIneligible = true;
        for (BookHolder book : books.values()) {
            if (BookshelfSyncManager.getInstance().isVisibleBook(book)) {
                allIneligible = false;
                break;
            }
        }
        return allIneligible;
    }

    /**
     * 判断当前书架中的书项是否全部为 bookId 为 0 或类型为 29 的书项，空书架返回 true。
     */
    public boolean isAllPlaceholder() {
        if (books == null) {
            return false;
        }
        boolean allPlaceholder = true;
        for (BookHolder book : books.values()) {
            if (book == null) {
                allPlaceholder = false;
            } else if (book.bookId != 0 && book.bookType != 29) {
                allPlaceholder = false;
            }
            if (!allPlaceholder) {
                break;
            }
        }
        return allPlaceholder;
    }

    /**
     * 过滤当前可分享的书籍（跳过 bookId 为 0 的书），并在超限时给出 Toast 提示。
     */
    public synchronized ArrayList<BookHolder> getShareableBooks() {
        // The string comparison matches only bookId 0, so those books are skipped. The loop stops
        // at MAX_SHARE_COUNT, and the toast fires only when another eligible book is found past
        // the limit. Example: 150 non-zero books give 100 results and one toast; exactly 100 give
        // 100 results and no toast.
        ArrayList<BookHolder> shareBooks = new ArrayList<>();
        for (Map.Entry<Long, BookHolder> entry : books.entrySet()) {
            BookHolder book = entry.getValue();
            if ("0".equalsIgnoreCase(String.valueOf(book.bookId))) {
                continue;
            }
            if (shareBooks.size() >= MAX_SHARE_COUNT) {
                APP.showToast(APP.getString(R.string.bookshelf_share_most_book));
                break;
            }
            shareBooks.add(book);
        }
        return shareBooks;
    }

    /**
     * 判断当前书架中的书是否全部可见。
     *
     * <p>books 为 null 时返回 true。</p>
     */
    public boolean isAllEligible() {
        // Stops at the first book that isVisibleBook rejects; an empty map also gives true.
        if (books == null) {
            return true;
        }
        boolean allEligible = true;
        for (BookHolder book : books.values()) {
            if (BookshelfSyncManager.getInstance().isVisibleBook(book)) {
                continue;
            }
            allEligible = false;
            break;
        }
        return allEligible;
    }

    /**
     * 在主线程把当前书籍数量通知给各监听器。
     */
    public synchronized void notifySizeListeners() {
        // Each listener gets its own posted task. books.size() is read when the task runs, not
        // when it is posted, so two quick changes can both deliver the later size.
        final Handler uiHandler = new Handler(APP.getAppContext().getMainLooper());
        for (final ShelfSizeListener listener : sizeListeners) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSizeChanged(books.size());
                }
            });
        }
    }

    public synchronized List<BookHolder> getBookList() {
        // Snapshot in map iteration order; later changes to books do not alter it.
        List<BookHolder> copy = new ArrayList<>();
        for (Map.Entry<Long, BookHolder> entry : books.entrySet()) {
            BookHolder book = entry.getValue();
            copy.add(book);
        }
        return copy;
    }

    /**
     * 判断当前书架中的书项是否全部为类型 26 或 27 且 bookId 大于 0，空书架返回 true。
     */
    public boolean isAllFolders() {
        // Unlike isAllSpecial, an entry with bookId 0 makes this false.
        if (books == null) {
            return false;
        }
        boolean allFolder = true;
        for (BookHolder book : books.values()) {
            if (book == null) {
                allFolder = false;
            } else if ((book.bookType != 26 && book.bookType != 27)
                    || book.bookId <= 0) {
                allFolder = false;
            }
            if (!allFolder) {
                break;
            }
        }
        return allFolder;
    }

    public synchronized int getBookCount() {
        if (null == books) {
            return 0;
        } else {
            return books.size();
        }

    }

    public synchronized void clearBooks() {
        // Empties both maps and posts size 0; lastBookId keeps its value.
        books.clear();
        bookshelfItems.clear();
        notifySizeListeners();
    }

    public synchronized boolean containsBook(Long uniqueId) {
        return books.containsKey(uniqueId);
    }

    public synchronized List<Long> getBookIds() {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, BookHolder> entry : books.entrySet()) {
            ids.add(entry.getKey());
        }
        return ids;
    }

    public synchronized BookShelfFragment.ShelfMode getShelfMode() {
        return shelfMode;
    }

    public synchronized int getBookshelfItemCount() {
        return bookshelfItems.size();
    }

    public synchronized int getSize() {
        return books.size();
    }

    public int countBooks() {
        // Same count as getBookCount and getSize, but taken without the lock.
        if (books == null) {
            return 0;
        }
        return books.size();
    }

    /**
     * 把已在 books 中、且所属分类为书架文件夹类型的图书加入书架项集合，已存在时不重复加入。
     */
    public synchronized void addBookshelfItem(BookHolder book) {
        // Unlike addBook, the book must already be in books, and nothing is posted to listeners.
        if (book != null && !bookshelfItems.containsKey(book.uniqueId) && books.containsKey(book.uniqueId)) {
            if (DBAdapter.isFolderTypeBookShelf(book.bookClass)) {
                bookshelfItems.put(book.uniqueId, book);
            }
        }
    }

    /**
     * 更新书籍在列表中的展示排序及分组信息。
     * <p>
     * 该方法只更新内存中图书的顺序/分组/所属文件夹，不负责写数据库。
     *
     * @param book 包含新排序和所属文件夹的图书
     */
    public synchronized void updateBook(BookHolder book) {
        // Copies shelfOrder, bookClass and folderOrder into the held instance, so other references
        // to it see the new values. bookshelfItems is not re-evaluated after a bookClass change,
        // and an unknown uniqueId is ignored.
        if (null == book || null == books) {
            return;
        }
        BookHolder holder = books.get(book.uniqueId);
        if (holder != null && holder.uniqueId == book.uniqueId) {
            holder.shelfOrder = book.shelfOrder;
            holder.bookClass = book.bookClass;
            holder.folderOrder = book.folderOrder;
        }
    }

    /**
     * 返回当前图书的 LinkedList 副本。
     */
    public synchronized LinkedList<BookHolder> copyToLinkedList() {
        LinkedList<BookHolder> copy = new LinkedList<>();
        for (BookHolder book : books.values()) {
            copy.add(book);
        }
        return copy;
    }

    /**
     * 静默添加书籍到内存列表，不触发 notifySizeListeners。
     */
    public synchronized boolean addBookSilently(BookHolder book) {
        // Updates lastBookId and bookshelfItems exactly as addBook does.
        if (book != null && !books.containsKey(book.uniqueId)) {
            lastBookId = book.uniqueId;
            books.put(book.uniqueId, book);
            if (DBAdapter.isFolderTypeBookShelf(book.bookClass)) {
                bookshelfItems.put(book.uniqueId, book);
            }
            return true;
        }
        return false;
    }

    public ConcurrentHashMap<Long, BookHolder> getBooksMap() {
        // Returns the live map, not a copy; writes through it skip listener posts and
        // bookshelfItems.
        return books;
    }

    /**
     * 判断当前正在听的章节所属书籍是否存在于书架。
     *
     * <p>书架或播放状态为空时返回 false。</p>
     */
    public boolean isCurrentBookOnShelf() {
        // Matches the playing chapter's mBookId against bookId, not uniqueId.
        if (books == null) {
            return false;
        }
        ChapterBean currentChapter = AudioPlayManager.getInstance().currentChapter;
        if (currentChapter == null) {
            return false;
        }
        long currentBookId = currentChapter.mBookId;
        for (BookHolder book : books.values()) {
            if (book != null && book.bookId == currentBookId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 统计当前书架中类型不是 26、27 的书项数量。
     */
    public int countNonFolderBooks() {
        if (books == null) {
            return 0;
        }
        int count = 0;
        for (BookHolder book : books.values()) {
            if (book != null && book.bookType != 26 && book.bookType != 27) {
                count++;
            }
        }
        return count;
    }

    /**
     * 从内存书架中移除一本图书并通知监听器，不删除数据库记录。
     */
    public synchronized boolean removeBook(BookHolder book) {
        // Clears lastBookId when it points at this book, so getLastBookId stops naming it once it
        // is gone.
        if (book == null) {
            return false;
        }
        if (books.containsKey(book.uniqueId)) {
            if (lastBookId == book.uniqueId) {
                lastBookId = -1;
            }
            books.remove(book.uniqueId);
            if (bookshelfItems.containsKey(book.uniqueId)) {
                bookshelfItems.remove(book.uniqueId);
            }
            notifySizeListeners();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 静默从内存书架中移除一本图书，不触发 notifySizeListeners。
     */
    public synchronized boolean removeBookSilently(BookHolder book) {
        if (book == null) {
            return false;
        }
        if (books.containsKey(book.uniqueId)) {
            if (lastBookId == book.uniqueId) {
                lastBookId = -1;
            }
            books.remove(book.uniqueId);
            if (bookshelfItems.containsKey(book.uniqueId)) {
                bookshelfItems.remove(book.uniqueId);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isBooksNull() {
        if (null == books) {
        }
        return false;
    }

    public long getLastBookId() {
        return lastBookId;
    }


    public synchronized void removeBookById(Long bookId) {
        // Same steps as removeBook but keyed directly by uniqueId. An absent id changes nothing
        // and posts nothing.
        if (books.containsKey(bookId)) {
            if (lastBookId == bookId) {
                lastBookId = -1;
            }
            books.remove(bookId);
            if (bookshelfItems.containsKey(bookId)) {
                bookshelfItems.remove(bookId);
            }
            notifySizeListeners();
        }
    }

    public synchronized void addSizeListener(ShelfSizeListener listener) {
        // A listener stays registered until removeSizeListener, and it receives every later size
        // post.
        sizeListeners.add(listener);
    }
}
