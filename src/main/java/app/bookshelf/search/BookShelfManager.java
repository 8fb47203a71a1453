/*
 * Keeps one shared list of books matching a local search and back-fills the pinyin columns that
 * search matches against. loadSearchResults runs a LIKE query over name, pinyin and ext_txt3,
 * reads rows through BookCursorReader and replaces the list, which sortByKeyword, getBooks,
 * removeBook and clearBooks then use. The two update methods fill missing pinyin for books and
 * folders and record completion as bits in a flags preference.
 */
package app.bookshelf.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;

import app.reader.model.BookHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class BookShelfManager {
	public static BookShelfManager instance;

	public Cursor cursor;
	public BookCursorReader queryHelper;
	/**
	 * Latest search results, null before the first search or after clearBooks.
	 */
	public ArrayList<BookHolder> books;

	public static BookShelfManager getInstance() {
		synchronized (BookShelfManager.class) {
			if (instance != null) {
				return instance;
			} else {
				instance = new BookShelfManager();
				return instance;
			}
		}
	}

	public void search(String key) {
		loadSearchResults(key);
	}

	/**
	 * 更新书籍全拼
	 */
    public synchronized void updateBookPinyin(boolean bUpdate) {
		Cursor cursor = DBAdapter.getInstance().queryBooks("shelfhide<>1", null, null);
		try {
			String quanPin;
			BookItem bookItem;
			int indexExt3 = -1;
			int indexId = -1;
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					if (indexExt3 == -1) {
						indexExt3 = cursor.getColumnIndex("ext_txt3");
					}
					quanPin = cursor.getString(indexExt3);
					// A book with empty ext_txt3 is reloaded by _id and rewritten only if its
					// mPinYinAll is also empty. Column indexes are looked up once and reused.
					if (TextUtils.isEmpty(quanPin)) {
						if (indexId == -1) {
							indexId = cursor.getColumnIndex("_id");
						}
						int bookId = cursor.getInt(indexId);
						bookItem = DBAdapter.getInstance().queryBook(bookId);
						if (TextUtils.isEmpty(bookItem.mPinYinAll)) {
							DBAdapter.getInstance().updateBookQuanPin(bookItem);
						}
					}
				}
			}
			// Bit 0x10 marks the book pass done, and OR keeps other bits, so 0x01 becomes 0x11. An
			// exception skips this, and the cursor is closed either way.
			if (bUpdate) {
				int bookSort = SPHelperTemp.getInstance().getInt(BookSHUtil.KEY_PINYIN_UPDATE_FLAGS, 0);
				SPHelperTemp.getInstance().setInt(BookSHUtil.KEY_PINYIN_UPDATE_FLAGS, bookSort | 0x10);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

    /**
     * Removes only the first book whose path matches, and a null list counts as empty.
     */
    public synchronized void removeBook(String bookPath) {
		int count = books == null ? 0 : books.size();
		for (int i = 0; i < count; i++) {
			if (books.get(i).bookPath.equals(bookPath)) {
				books.remove(i);
				return;
			}
		}
	}

	public synchronized void updateFolderPinyin() {
		Cursor cursor = DBAdapter.getInstance().queryAllShelfFolder();
		try {
			int iNamePinYin = -1;
			int iName = -1;
			String quanPin;
			String folderName;
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					if (iNamePinYin == -1) {
						iNamePinYin = cursor.getColumnIndex("item_ext_txt1");
					}
					quanPin = cursor.getString(iNamePinYin);
					if (TextUtils.isEmpty(quanPin)) {
						if (iName == -1) {
							iName = cursor.getColumnIndex("shelfItemClass");
						}
						folderName = cursor.getString(iName);
						quanPin = SearchLocalBookUtil.getPinYin(folderName);
						if (!TextUtils.isEmpty(quanPin)) {
							// An empty pinyin result for the folder name is not written.
							DBAdapter.getInstance().updateShelfItemFolderQuanPin(folderName, quanPin);
						}
					}
				}
			}
			// Bit 0x01 is set whenever the loop finishes, even if nothing was written.
			int bookSort = SPHelperTemp.getInstance().getInt(BookSHUtil.KEY_PINYIN_UPDATE_FLAGS, 0);
			SPHelperTemp.getInstance().setInt(BookSHUtil.KEY_PINYIN_UPDATE_FLAGS, bookSort | 0x01);
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

    public synchronized void clearBooks() {
		books = null;
	}

    public synchronized BookCursorReader getQueryHelper() {
		return queryHelper;
	}

	public void loadSearchResults(String query) {
		if (books != null)
			books.clear();
		if (books == null)
			books = new ArrayList<BookHolder>();

		String typeFilter = "type <>26 and type <> 27";
		String selectOld = typeFilter + "  and ";
		String pinyinClause = "pinyin like  ? and " + typeFilter + " or ";
		String quanPinClause = "( ext_txt3 like  ?  and pinyin like ?  and " + typeFilter + " )";
		// The values fill the ? marks in order, and for "ab" they are %ab%, %ab%, %ab%, %a%. An
		// empty query throws at charAt(0).
		String[] selectionArgs = new String[] { "%" + query.toString() + "%", "%" + query.toString() + "%", "%" + query.toString() + "%", "%" + query.toString().charAt(0) + "%" };
		// AND binds tighter than OR, so the name and plain pinyin branches each carry the type
		// filter, and the last branch needs both ext_txt3 and pinyin to match.
		String select = "shelfhide <>1  and (" + selectOld + "name like ? or " + pinyinClause + quanPinClause + ")";
		cursor = DBAdapter.getInstance().queryBooks(select, null, selectionArgs);
		queryHelper = new BookCursorReader(cursor);
		books = (ArrayList<BookHolder>) queryHelper.readBooks(queryHelper.getDisplayCount());
		if(cursor != null)
			cursor.close();
	}

	/**
	 * 以出现在书名中的顺序排序
	 */
    public synchronized ArrayList<BookHolder> sortByKeyword(final String keyword) {
		// Sorts a shallow copy, leaving the stored query order unchanged.
		ArrayList<BookHolder> newBooks = (ArrayList<BookHolder>) books.clone();

		Collections.sort(newBooks, new Comparator<BookHolder>() {

			@Override
			public int compare(BookHolder lhs, BookHolder rhs) {
				int lhsIndexName = lhs.bookName == null ? -1 : lhs.bookName.indexOf(keyword);
				int lhsIndexPin = lhs.pinYin == null ? -1 : lhs.pinYin.indexOf(keyword.toUpperCase());
				int lhsIndexQuan = lhs.quanPin == null ? -1 : lhs.quanPin.indexOf(keyword);
				// A book's rank is the smallest non-negative index among name, upper-cased keyword
				// in pinyin, and quanPin, or -1 if none match. Name 3, pinyin 1, quanPin -1 gives
				// 1.
				if (lhsIndexName == -1 || (lhsIndexName > lhsIndexPin && lhsIndexPin != -1))
					lhsIndexName = lhsIndexPin;

				if (lhsIndexName == -1 || (lhsIndexName > lhsIndexQuan && lhsIndexQuan != -1))
					lhsIndexName = lhsIndexQuan;

				int rhsIndexName = rhs.bookName == null ? -1 : rhs.bookName.indexOf(keyword);
				int rhsIndexPin = rhs.pinYin == null ? -1 : rhs.pinYin.indexOf(keyword.toUpperCase());
				int rhsIndexQuan = rhs.quanPin == null ? -1 : rhs.quanPin.indexOf(keyword);
				if (rhsIndexName == -1 || (rhsIndexName > rhsIndexPin && rhsIndexPin != -1))
					rhsIndexName = rhsIndexPin;

				if (rhsIndexName == -1 || (rhsIndexName > rhsIndexQuan && rhsIndexQuan != -1))
					rhsIndexName = rhsIndexQuan;

				// Ascending order puts unmatched books (-1) first, and ranks are at least -1, so
				// subtraction cannot overflow.
				return lhsIndexName - rhsIndexName;
			}
		});
		return newBooks;
	}

	public synchronized ArrayList<BookHolder> getBooks() {
		return books;
	}
}
