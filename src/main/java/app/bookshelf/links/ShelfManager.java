/*
 * Loads the bookshelf from the shelfitem, booklist and book_ext tables into memory and writes it
 * back. reload clears books, then queryShelfEntries builds the top-level entries, moving type-4
 * rows into specialEntries and recording where folders sit, and queryFolderBooks groups type-3
 * rows by folder. Both pass each row through readBook, which also posts type 26 and 27 holders to
 * the UI thread to be added to books. Column indices are looked up once and cached, the book
 * columns in static fields shared by every instance. saveShelf replaces the stored shelf in one
 * transaction, writing each folder's books, then the folder row, then plain books.
 */
package app.bookshelf.links;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.bookshelf.BookInfo;
import app.listen.AudioPlayManager;
import app.reader.model.BookHolder;
import app.reader.model.DownloadStatus2;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShelfManager {

	/**
	 * Cursor column indices for the book columns, resolved together by readBook the first time it
	 * runs while idColumn is -1. Being static, they are shared by every ShelfManager and reused
	 * for later cursors, so every query read through readBook must return the same column layout;
	 * queryBooksByClass resets idColumn to force a fresh lookup.
	 */
	public static int extInt2Column = -1;
	public static int classColumn = -1;
	public static int typeColumn = -1;
	public static int downTotalSizeColumn = -1;
	public static int resourceVersionColumn = -1;
	public static int isbnColumn = -1;
	public static int downStatusColumn = -1;
	public static int extTxt3Column = -1;
	public static int tagsColumn = -1;
	public static int charsetColumn = -1;
	public static int readPositionColumn = -1;
	public static int newChapCountColumn = -1;
	public static int publisherColumn = -1;
	public static int readOffsetYColumn = -1;
	public static int readSummaryColumn = -1;
	public static int shelfOrderInFolderColumn = -1;
	public static int pinYinColumn = -1;
	public static int readZoomColumn = -1;
	public static int extTxt1Column = -1;
	public static int readPercentColumn = -1;
	public static int bookIdColumn = -1;
	public static int shelfCanDelColumn = -1;
	public static int readTotalTimeColumn = -1;
	public static int shelfHideColumn = -1;
	public static int pathColumn = -1;
	public static int bookStatusColumn = -1;
	public static int reservedColumn = -1;
	public static int shelfWeightColumn = -1;
	public static int autoOrderColumn = -1;
	public static int coverUseDefColumn = -1;
	public static int publishDateColumn = -1;
	public static int extInt1Column = -1;
	public static int readOffsetXColumn = -1;
	public static int extTxt2Column = -1;
	public static int readLastTimeColumn = -1;
	public static int nameColumn = -1;
	public static int downUrlColumn = -1;
	public static int authorColumn = -1;
	public static int coverPathColumn = -1;
	public static int resourceNameColumn = -1;
	public static int shelfOrderColumn = -1;
	public static int idColumn = -1;
	public static int resourceTypeColumn = -1;
	public static int resourceIdColumn = -1;

	/**
	 * Per-instance cache of the shelfitem column indices, filled by readBookInfo on its first
	 * call; shelfIdIndex staying at -1 is the only sentinel checked. queryFolderBooks reuses
	 * shelfClassIndex, which readBookInfo points at the shelfItemClass column.
	 */
	public int shelfIdIndex = -1;
	public int shelfTypeIndex;
	public int shelfOrderIndex;
	public int shelfOrderInFolderIndex;
	public int shelfClassIndex;
	/**
	 * Separate cache for readResourceColumns, with resourceTypeIndex = -1 meaning the four
	 * resource indices are not yet resolved.
	 */
	public int resourceTypeIndex = -1;
	public int resourceNameIndex;
	public int resourceVersionIndex;
	public int resourceIdIndex;
	/**
	 * Count of loaded books with a positive bookId. queryShelfEntries resets it to zero and
	 * queryFolderBooks keeps adding to it, so after reload it covers top-level and in-folder
	 * books.
	 */
	public int onlineCount;

	/**
	 * In-folder books keyed by the folder string read from each row, kept in folder order.
	 */
	public ConcurrentHashMap<String, CopyOnWriteArrayList<BookHolder>> folderBooks;

	public CopyOnWriteArrayList<BookshelfSyncManager.ShelfEntry> shelfEntries;
	/**
	 * Positions within shelfEntries of the folder entries (type 2); stays null when the shelf has
	 * no folders.
	 */
	public HashSet<Integer> folderIndices;
	/**
	 * Type-4 entries, which are held here and never placed in shelfEntries.
	 */
	public CopyOnWriteArrayList<BookshelfSyncManager.ShelfEntry> specialEntries;

	/**
	 * Only holders of book type 26 or 27 land here, added later on the UI thread by readBook and
	 * deduplicated by uniqueId.
	 */
	public CopyOnWriteArrayList<BookHolder> books = new CopyOnWriteArrayList<BookHolder>();
	
	public void clearBooks(){ books.clear(); }

	/**
	 * Builds the top-level shelf list from every shelf row that is not type 3, ordered by
	 * shelfItemOrder. Returns null if the query throws before the list is created; any later
	 * failure is logged and the rows read so far are returned.
	 */
	private CopyOnWriteArrayList<BookshelfSyncManager.ShelfEntry> queryShelfEntries(){

		Cursor cursor = null;
		onlineCount = 0;
		folderIndices = null;
		CopyOnWriteArrayList<BookshelfSyncManager.ShelfEntry> result = null;

		try {
			// The bare "and shelfItemOrder" condition keeps only rows whose order is non-zero and
			// not NULL, since SQLite treats those values as false.
			cursor = DBAdapter.getInstance().rawQuery("select * from "
					+ "shelfitem x "
					+ " left join booklist y "
					+ " on x.shelfItemId=y.id "
					+ "left join book_ext z "
					+ " on y.id= z.book_list_id "
					+ "where shelfItemType <> 3 "
					+ "and shelfItemOrder order by shelfItemOrder", null);
			
			// Counts only rows added to result, so each index stored in folderIndices is that
			// folder's position in the returned list.
			int cursor_idx = 0;
			result = null;
			
			if (specialEntries != null) {
				specialEntries.clear();
			} else {
				specialEntries = new CopyOnWriteArrayList<BookshelfSyncManager.ShelfEntry>();
			}
			
			result = new CopyOnWriteArrayList<BookshelfSyncManager.ShelfEntry>();
			
			if (cursor != null) {
				while (cursor.moveToNext()) {
					
					BookshelfSyncManager.ShelfEntry _shelfEntry = new BookshelfSyncManager.ShelfEntry();
					
					_shelfEntry.item = readBookInfo(cursor);
					
					// Folder rows get only the BookInfo from readBookInfo; no book is read for
					// them.
					if (_shelfEntry.item.type == 2) { 
						
						if (folderIndices == null) {
							folderIndices = new HashSet<Integer>();
						}
						
						folderIndices.add(cursor_idx);
						
					} else {
						
						_shelfEntry.book = readBook(cursor);
						readResourceColumns(_shelfEntry.book, cursor);
						
						if (_shelfEntry.item.type == 4) {
							
							// Type-4 rows skip the result list and the cursor_idx increment. For
							// example, with rows book, type-4 entry, folder, the folder is
							// recorded at index 1, not 2.
							specialEntries.add(_shelfEntry);
							
							continue;
						}
						else if (_shelfEntry.book.bookId > 0) {
							
							++onlineCount;
						}
					}
					
					result.add(_shelfEntry);
					
					++cursor_idx;
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			Util.close(cursor);
		}
		return result;
	}

	public CopyOnWriteArrayList<BookHolder> getBooks() {
		return books;
	}

	public static CopyOnWriteArrayList booksOf(ShelfManager inst_) {
		return inst_.books;
	}
	
	/** 查询文件夹下的书 */
	private ConcurrentHashMap<String, CopyOnWriteArrayList<BookHolder>> queryFolderBooks() {

		ConcurrentHashMap<String, CopyOnWriteArrayList<BookHolder>> result = null;
		Cursor cursor = null;
		try {
			cursor = DBAdapter.getInstance().rawQuery("select * from shelfitem x  "
					+ "left join booklist y  on x.shelfItemId= y.id "
					+ "left join book_ext z  on y.id= z.book_list_id "
					+ "where shelfItemType = 3 "
					+ "and shelfItemType <> 4 "
					+ "and shelfItemOrder <> 100000000 "
					+ "order by shelfItemOrderInFolder", null);
			result = new ConcurrentHashMap<String, CopyOnWriteArrayList<BookHolder>>();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// shelfClassIndex is an int field with no initializer, so it starts at 0
					// rather than -1. Once readBookInfo has run earlier in reload, it points at
					// shelfItemClass, the folder name that saveShelf stores for each folder book.
					if (shelfClassIndex == -1) {
						shelfClassIndex = cursor.getColumnIndex("shelfItemId");
					}
					String folderName = cursor.getString(shelfClassIndex);
					CopyOnWriteArrayList<BookHolder> folder = result.get(folderName);
					if (folder == null) {
						folder = new CopyOnWriteArrayList<BookHolder>();
						result.put(folderName, folder);
					}
					BookHolder book = readBook(cursor);
					// readResourceColumns tolerates a null book itself, and readBook always
					// returns a new holder, so the null check below never skips a row.
					readResourceColumns(book, cursor);
					if (book != null) {
						folder.add(book);
						if (book.bookId > 0) {
							++onlineCount;
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			Util.close(cursor);
		}
		return result;
	}
	
	public CopyOnWriteArrayList<BookshelfSyncManager.ShelfEntry> getShelfEntries(){ return shelfEntries; }
	public CopyOnWriteArrayList<BookshelfSyncManager.ShelfEntry> getSpecialEntries() { return specialEntries; }
	
	/**
	 * The order matters: queryShelfEntries must run first, because it resets onlineCount and
	 * resolves shelfClassIndex, both of which queryFolderBooks relies on.
	 */
	public void reload(){
		clearBooks();
		shelfEntries = queryShelfEntries();
		folderBooks = queryFolderBooks();
	}
	
	public HashSet<Integer> getFolderIndices() {
		return folderIndices;
	}
	
	public int getOnlineCount() { return onlineCount; }

	public ConcurrentHashMap<String, CopyOnWriteArrayList<BookHolder>> getFolderBooks() { return folderBooks; }

	/**
	 * Returns the books of one folder whose shelfItemClass equals the argument, in folder order;
	 * yields an empty list when the cursor is null. Unlike the reload queries, it does not apply
	 * readResourceColumns.
	 */
	public CopyOnWriteArrayList<BookHolder> queryBooksByClass(String shelfItemId){
		CopyOnWriteArrayList<BookHolder> books = null;
		// Forces readBook to resolve the static column indices again against this cursor.
		idColumn = -1;
		Cursor cursor = DBAdapter.getInstance().rawQuery("select * from "
				+ "shelfitem x  "
				+ "left join booklist y "
				+ " on x.shelfItemId= y.id "
				+ "left join book_ext z "
				+ " on y.id= z.book_list_id "
				+ "where shelfItemType = 3 "
				+ "and shelfItemType = 3 "
				+ "and shelfItemOrder <> 100000000 "
				+ "and shelfItemClass=? "
				+ "order by shelfItemOrderInFolder", new String[] { shelfItemId });
		books = new CopyOnWriteArrayList<BookHolder>();
		if (cursor == null) {
			return books;
		}
		
		while(cursor.moveToNext()){
			BookHolder book = readBook(cursor);
			books.add(book);
		}
		Util.close(cursor);
		return books;
	}
	
	/**
	 * Maps the shelf columns onto BookInfo: id receives shelfItemOrder, position receives
	 * shelfItemOrderInFolder, and name receives shelfItemClass.
	 */
	private BookInfo readBookInfo(Cursor cursor) {
		BookInfo item = new BookInfo();
		if (shelfIdIndex == -1) {
			shelfIdIndex = cursor.getColumnIndex("shelfItemId");
			shelfTypeIndex = cursor.getColumnIndex("shelfItemType");
			shelfOrderIndex = cursor.getColumnIndex("shelfItemOrder");
			shelfOrderInFolderIndex = cursor.getColumnIndex("shelfItemOrderInFolder");
			shelfClassIndex = cursor.getColumnIndex("shelfItemClass");
		}
		item.type = cursor.getInt(shelfTypeIndex);
		item.id = cursor.getInt(shelfOrderIndex);
		item.position = cursor.getInt(shelfOrderInFolderIndex);
		item.name = cursor.getString(shelfClassIndex); // folder class
		return item;
	}

	/**
	 * Builds a holder from the current cursor row. The order is fixed: resolve columns, copy
	 * values, pick the status, post UI work for audio types, and only then run the three
	 * BookshelfSyncManager lookups, which see a fully filled holder.
	 */
	public BookHolder readBook(Cursor cursor) {
		/* find column */
		BookHolder book = new BookHolder();
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("id"); 
			nameColumn = cursor.getColumnIndex("name");
			typeColumn = cursor.getColumnIndex("type");
			coverUseDefColumn = cursor.getColumnIndex("coverusedef");
			coverPathColumn = cursor.getColumnIndex("coverpath");
			pathColumn = cursor.getColumnIndex("path");
			bookIdColumn = cursor.getColumnIndex("bookid"); 
			newChapCountColumn = cursor.getColumnIndex("newchapcount");
			authorColumn = cursor.getColumnIndex("author");
			readSummaryColumn = cursor.getColumnIndex("readsummary"); 
			readPositionColumn = cursor.getColumnIndex("readposition");
			readPercentColumn = cursor.getColumnIndex("readpercent");
			classColumn = cursor.getColumnIndex("class");
			shelfOrderColumn = cursor.getColumnIndex("shelfItemOrder");
			shelfOrderInFolderColumn = cursor.getColumnIndex("shelfItemOrderInFolder");
			downTotalSizeColumn = cursor.getColumnIndex("downtotalsize");
			resourceIdColumn = cursor.getColumnIndex("resource_id");
			resourceNameColumn = cursor.getColumnIndex("resource_name");
			resourceTypeColumn = cursor.getColumnIndex("resource_type");
			resourceVersionColumn = cursor.getColumnIndex("resource_version");
			extTxt3Column = cursor.getColumnIndex("ext_txt3");
			extTxt2Column = cursor.getColumnIndex("ext_txt2");
			extInt1Column = cursor.getColumnIndex("ext_int1");
			extInt2Column = cursor.getColumnIndex("ext_int2");
			charsetColumn = cursor.getColumnIndex("charset");
			pinYinColumn = cursor.getColumnIndex("pinyin");
			readLastTimeColumn = cursor.getColumnIndex("readlasttime");
			readZoomColumn = cursor.getColumnIndex("readzoom");
			readOffsetXColumn = cursor.getColumnIndex("readoffsetx");
			readOffsetYColumn = cursor.getColumnIndex("readoffsety");
			isbnColumn = cursor.getColumnIndex("isbn");
			// The lookup uses the spelling "pubisher", and the stored column name must match it
			// exactly.
			publisherColumn = cursor.getColumnIndex("pubisher");
			publishDateColumn = cursor.getColumnIndex("publishdate");
			tagsColumn = cursor.getColumnIndex("tags");
			downStatusColumn = cursor.getColumnIndex("downstatus");
			downUrlColumn = cursor.getColumnIndex("downurl");
			shelfCanDelColumn = cursor.getColumnIndex("shelfcandel");
			shelfWeightColumn = cursor.getColumnIndex("shelfweight");
			shelfHideColumn = cursor.getColumnIndex("shelfhide");
			autoOrderColumn = cursor.getColumnIndex("autoorder");
			bookStatusColumn = cursor.getColumnIndex("bookstatus");
			readTotalTimeColumn = cursor.getColumnIndex("readtotaltime");
			extTxt1Column = cursor.getColumnIndex("ext_txt1");
		}
		/* read values */
		book.uniqueId = cursor.getInt(idColumn);
		book.bookId = cursor.getInt(bookIdColumn);// bookId
		book.bookName = cursor.getString(nameColumn);
		book.bookType = cursor.getInt(typeColumn);
		int defaultCover = cursor.getInt(coverUseDefColumn);
		// A stored coverusedef of 0 means updateCover is true; insertBook writes the inverse, so
		// the flag round-trips.
		book.updateCover = defaultCover == 0;
		book.coverPath = cursor.getString(coverPathColumn);
		book.bookPath = cursor.getString(pathColumn);
		book.newChapterCount = cursor.getInt(newChapCountColumn);
		book.newChapter = book.newChapterCount>0;
		book.author = cursor.getString(authorColumn);
		book.readSummary = cursor.getString(readSummaryColumn);
		book.readPosition = cursor.getString(readPositionColumn);
		book.readPercent = cursor.getString(readPercentColumn);
		book.bookClass = cursor.getString(classColumn);
		book.shelfOrder = cursor.getLong(shelfOrderColumn);
		book.folderOrder = cursor.getLong(shelfOrderInFolderColumn);
		book.downTotalSize = cursor.getInt(downTotalSizeColumn);
		book.resourceId = cursor.getInt(resourceIdColumn);
		book.resourceName = cursor.getString(resourceNameColumn);
		book.resourceType = cursor.getInt(resourceTypeColumn);
		book.resourceVersion = cursor.getInt(resourceVersionColumn);
		book.quanPin = cursor.getString(extTxt3Column);
		book.bookSrc = cursor.getInt(extInt1Column);
		book.charset = cursor.getString(charsetColumn);
		book.pinYin = cursor.getString(pinYinColumn);
		book.readTime = cursor.getString(readLastTimeColumn);
		book.readZoom = cursor.getInt(readZoomColumn);
		book.readOffsetX = cursor.getString(readOffsetXColumn);
		book.readOffsetY = cursor.getString(readOffsetYColumn);
		book.isbn = cursor.getString(isbnColumn);
		book.publisher = cursor.getString(publisherColumn);
		// drmToken is carried in the publishdate column, and insertBook writes it back to the same
		// slot.
		book.drmToken = cursor.getString(publishDateColumn);
		book.tags = cursor.getString(tagsColumn);
		book.downStatus = cursor.getInt(downStatusColumn);
		book.downUrl = cursor.getString(downUrlColumn);
		book.deleteable = cursor.getInt(shelfCanDelColumn) > 0;
		book.shelfOrderWeight = cursor.getInt(shelfWeightColumn);
		book.shelfHide = cursor.getInt(shelfHideColumn) > 0;
		book.autoOrder = cursor.getInt(autoOrderColumn);
		book.bookOverStatus = cursor.getInt(bookStatusColumn);
		book.readTotalTime = cursor.getInt(readTotalTimeColumn);
		book.lastUploadDate = cursor.getString(extTxt1Column);
		book.lastRestoreDate = cursor.getString(extTxt2Column);
		book.chapterTotal = cursor.getInt(extInt2Column);
		
		// A fresh DownloadStatus2 is used only for rows with no online id, except type 29. For
		// example, bookId 0 and type 1 gets a new status, while bookId 0 and type 29, or bookId
		// 12, gets initState of the book path.
		if (book.bookId == 0 && book.bookType != 29){
			book.bookStatus = new DownloadStatus2();
		} else {
			book.bookStatus = DBAdapter.getInstance().initState(book.bookPath);
		}
		
		if (book.bookType == 27
				|| book.bookType == 26) {

			// The list update runs on the UI thread, after readBook has returned. clearBooks in
			// reload runs before the queries, so these additions land in the fresh list.
			IreaderApplication.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// playingVoice is true only when the player reports state 3 for this bookId.
					book.playingVoice = AudioPlayManager.getInstance().getPlayStateForBook(book.bookId) == 3;
					// Skips the add when a holder with the same uniqueId is already listed, so
					// reloading the same row does not duplicate it.
					for (BookHolder existing : books) {
						if (existing.uniqueId == book.uniqueId) {
							return;
						}
					}
					booksOf(ShelfManager.this).add(book);
				}
			});
		}
		
		LOG.D("shelf", "===================");
		LOG.D("shelf", "holder:" + book.toString());
		LOG.D("shelf", "===================");
		
		book.remark = BookshelfSyncManager.getInstance().getCoverPath(book);
		book.note = BookshelfSyncManager.getInstance().getChapterName(book);
		book.cacheKey = BookshelfSyncManager.getInstance().getReadToText(book);
		
		return book;
	}

	/**
	 * Only book type 5 is handled. It re-reads the four resource columns through this instance's
	 * own index cache, overwriting the values readBook set from the static indices.
	 */
	private void readResourceColumns(BookHolder book, Cursor cursor){
		if(book==null || book.bookType!=5){
			return;
		}
		if(resourceTypeIndex == -1){
			resourceTypeIndex = cursor.getColumnIndex("resource_type");
			resourceNameIndex = cursor.getColumnIndex("resource_name");
			resourceIdIndex = cursor.getColumnIndex("resource_id");
			resourceVersionIndex = cursor.getColumnIndex("resource_version");
		}
		book.resourceType = cursor.getInt(resourceTypeIndex);
		book.resourceName = cursor.getString(resourceNameIndex);
		book.resourceId = cursor.getInt(resourceIdIndex);
		book.resourceVersion = cursor.getInt(resourceVersionIndex);
	}

	/**
	 * 保存图书
	 *
	 * @param shelfEntries
	 */
	public void saveShelf(List<BookshelfSyncManager.ShelfEntry> shelfEntries){
		// The whole rewrite is one transaction. If any step throws, setTransactionSuccessful is
		// never reached, so endTransaction rolls back the clear and the inserts together.
		DBAdapter.getInstance().beginTransaction();
		try {
			DBAdapter.getInstance().clearBookShelfTable();
			// With a null or empty list, the table clear is committed on its own, leaving an empty
			// shelf.
			if (shelfEntries == null || shelfEntries.size() == 0) {
				DBAdapter.getInstance().setTransactionSuccessful();
				return;
			}
			SQLiteStatement shelfStatement_ = DBAdapter.getInstance().compileStatement("insert into shelfitem values (?,?,?,?,?,?,?,?,?,?,?,?);");
			SQLiteStatement bookStatement_ = DBAdapter.getInstance().compileStatement("insert into booklist values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
			// The pre-increment below makes the first entry's order 1000001. For example, a folder
			// followed by one book stores the folder at 1000001 and the book at 1000002, while the
			// folder's two books take 1000000 and 1000001 in shelfItemOrderInFolder with shelf
			// order -1.
			int order = 1000000;
			for (BookshelfSyncManager.ShelfEntry shelfEntry : shelfEntries) {
				++order;
				//insert item
				if (shelfEntry.item.type == 2) { // folder
					//插入文件夹下的书籍
					int folderOrder = 1000000;
					// Each book inside the folder is written to booklist with the folder name as
					// its class, then linked by a type-3 shelf row. The folder's own type-2 row,
					// with bookId -1, is written after them.
					for (BookHolder book_ : shelfEntry.folderBooks) {
						long rawBookId_ = insertBook(bookStatement_, book_, shelfEntry.item.name);
						insertShelfItem(shelfStatement_, rawBookId_, 3, -1, folderOrder, shelfEntry.item.name, shelfEntry.item.getPinyin());
						++folderOrder;
					}
					//插入文件夹本身
					insertShelfItem(shelfStatement_, -1, 2, order, -1, shelfEntry.item.name, shelfEntry.item.getPinyin());
				} else {
					//插入书籍项
					long rawBookId = insertBook(bookStatement_, shelfEntry.book, shelfEntry.item.name);
					// Every non-folder entry is saved as type 1, whatever its item type was.
					insertShelfItem(shelfStatement_, rawBookId, 1, order, -1, shelfEntry.item.name, shelfEntry.item.getPinyin());
				}
			}
			DBAdapter.getInstance().setTransactionSuccessful();
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			DBAdapter.getInstance().endTransaction();
			
			// This runs in finally, so the sync manager is marked dirty even when the save failed
			// or the list was empty.
			BookshelfSyncManager.getInstance().markDirty();
		}
	}

	/**
	 * Fills the 38-slot booklist insert and returns the new row ID, which saveShelf stores in the
	 * shelf row's first column. Binding starts at index 2 and ends at 36, so parameters 1, 37 and
	 * 38 stay unbound and are inserted as NULL.
	 */
	private long insertBook(SQLiteStatement bookStatement, BookHolder bookHolder, String bookClass) {
		int col = 1;
		// Clearing first keeps a previous row's values out of the slots that bindNullableString
		// leaves unbound for this row.
		bookStatement.clearBindings();
		bindNullableString(bookStatement, ++col, bookHolder.getOrCreateBookPath());
		bindNullableString(bookStatement, ++col, bookHolder.bookName);
		// The numeric book type is bound as text.
		bindNullableString(bookStatement, ++col, String.valueOf(bookHolder.bookType));
		bindNullableString(bookStatement, ++col, bookHolder.coverPath);
		bookStatement.bindLong(++col, bookHolder.updateCover ? 0 : 1);
		bindNullableString(bookStatement, ++col, bookHolder.charset);
		bindNullableString(bookStatement, ++col, bookHolder.getPinYin());
		bindNullableString(bookStatement, ++col, bookHolder.readPosition);
		bindNullableString(bookStatement, ++col, bookHolder.readPercent);
		bindNullableString(bookStatement, ++col, bookHolder.readTime);
		bookStatement.bindLong(++col, bookHolder.readTotalTime);
		bindNullableString(bookStatement, ++col, bookHolder.readSummary);
		bookStatement.bindLong(++col, bookHolder.readZoom);
		bindNullableString(bookStatement, ++col, bookHolder.readOffsetX);
		bindNullableString(bookStatement, ++col, bookHolder.readOffsetY);
		bindNullableString(bookStatement, ++col, bookHolder.author);
		bookStatement.bindLong(++col, bookHolder.bookId);
		bindNullableString(bookStatement, ++col, bookHolder.isbn);
		bindNullableString(bookStatement, ++col, bookHolder.publisher);
		bindNullableString(bookStatement, ++col, bookHolder.drmToken); // publishdate
		bindNullableString(bookStatement, ++col, bookClass);
		bindNullableString(bookStatement, ++col, bookHolder.tags);
		bindNullableString(bookStatement, ++col, bookHolder.downUrl);
		bookStatement.bindLong(++col, bookHolder.downTotalSize);
		bookStatement.bindLong(++col, bookHolder.shelfOrderWeight);
		bookStatement.bindLong(++col, bookHolder.deleteable ? 1 : 0);
		bookStatement.bindLong(++col, bookHolder.shelfHide ? 1 : 0);
		bookStatement.bindLong(++col, bookHolder.downStatus);
		bookStatement.bindLong(++col, bookHolder.newChapterCount);
		bookStatement.bindLong(++col, bookHolder.autoOrder);
		bookStatement.bindLong(++col, bookHolder.bookOverStatus);
		bindNullableString(bookStatement, ++col, bookHolder.lastUploadDate);
		bindNullableString(bookStatement, ++col, bookHolder.lastRestoreDate);
		bindNullableString(bookStatement, ++col, bookHolder.getQuanPin());
		bookStatement.bindLong(++col, bookHolder.bookSrc);
		return bookStatement.executeInsert();
	}
	
	/**
	 * Binds indices 1 to 6 of the 12-slot shelfitem insert, in the order bookId, type, order,
	 * order in folder, class, pinyin; the other six are inserted as NULL. saveShelf passes -1 for
	 * whichever order does not apply.
	 */
	private long insertShelfItem(SQLiteStatement shelfStatement, long bookId, int type, int shelfOrder, int shelfOrderInFolder, String shelfItemClass, String pinyin) {
		int col = 1;
		shelfStatement.clearBindings();
		shelfStatement.bindLong(col, bookId);
		shelfStatement.bindLong(++col, type);
		shelfStatement.bindLong(++col, shelfOrder);
		shelfStatement.bindLong(++col, shelfOrderInFolder);
		bindNullableString(shelfStatement, ++col, shelfItemClass);
		bindNullableString(shelfStatement, ++col, pinyin);
		return shelfStatement.executeInsert();
	}

	/**
	 * Null and empty strings are both left unbound, so after clearBindings they are stored as
	 * NULL. An empty field therefore comes back as null from getString on the next load.
	 */
	private void bindNullableString(SQLiteStatement statement, int index, String str){
		if(TextUtils.isEmpty(str)){
			return;
		}
		statement.bindString(index, str);
	}
}
