/*
 * Turns rows of a bookshelf query cursor into BookHolder objects for the search list, using column
 * indexes held by the BookShelfCursor superclass. readBooks walks the cached rows by position,
 * copies each row's fields, fills gaps with defaults or derived values, attaches a download
 * status, and keeps only rows with a usable name.
 */
package app.bookshelf.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import app.reader.model.BookHolder;
import app.reader.model.DownloadStatus2;
import app.util2.StringUtils;
import zalverel.bookshelf.BookShelfCursor;

import java.util.ArrayList;
import java.util.List;

public class BookCursorReader extends BookShelfCursor {
	
	public BookCursorReader(Cursor cursor) {
		super(cursor);
	}

    /**
     * Rows are read by absolute position from 0 to getCachedCount() - 1, so the result keeps the
     * cursor's order minus skipped rows.
     */
    public List<BookHolder> readBooks(int count) {
		List<BookHolder> books = new ArrayList<BookHolder>();
		for (int i = 0; i < getCachedCount(); i++) {
			BookHolder book = new BookHolder();
			try {
			cursor.moveToPosition(i);
				book.uniqueId = cursor.getInt(idColumn);
				book.bookName = cursor.getString(nameColumn);
				book.bookType = cursor.getInt(typeColumn);
				// Type 13 rows are dropped here, and continue also skips the checks below, so they
				// never reach the list.
				if (book.bookType == 13) {
					continue;
				}
				book.updateCover = cursor.getInt(coverUsedefColumn) == 0;
				book.coverPath = cursor.getString(coverPathColumn);
				book.bookPath = cursor.getString(pathColumn);
				book.pinYin = cursor.getString(pinyinColumn);
				// Empty pinyin fields become "" so the keyword sort's indexOf calls get a string.
				if (TextUtils.isEmpty(book.pinYin)) { 
					book.pinYin = "";
				}
				book.quanPin = cursor.getString(ext3Column);
				if (TextUtils.isEmpty(book.quanPin)) {
					book.quanPin = "";
				}
				book.bookId = cursor.getInt(bookIdColumn);
				book.newChapter = false;
				if (cursor.getInt(newChapCountColumn) > 0) {
					book.newChapter = true;
				}
				book.author = cursor.getString(authorColumn);
				book.readSummary = cursor.getString(readSummaryColumn);
				book.readPosition = cursor.getString(readPositionColumn);
				book.readPercent = cursor.getString(readPercentColumn);

				// Without a stored cover, a path is derived only when FILE.getNameNoPostfix gives
				// a non-empty name for the book path.
				if (TextUtils.isEmpty(book.coverPath)) 
					if (TextUtils.isEmpty(FILE.getNameNoPostfix(book.bookPath))) {
						// 路径不正确 不给封面
					} else {
						book.coverPath = PATH.getCoverPathName(book.bookPath);
					}
				book.downTotalSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
				book.chapterTotal = cursor.getInt(ext2Column);
			} catch (Exception e) {
			}
			// If a read above throws, the fields set so far stay and the row still goes through
			// these checks. A book id of 0 gets an empty status instead of a lookup by path.
			if (book.bookId != 0) {
				book.bookStatus = getDownloadInfo(book.bookPath);
			} else {
				book.bookStatus = new DownloadStatus2();
			}
			// Rows with a blank name are discarded, and kept names pass through
			// PATH.getBookNameNoQuotation.
			if (!StringUtils.isBlank(book.bookName)) {
				book.bookName = PATH.getBookNameNoQuotation(book.bookName);
				books.add(book);
			}
		}
		
		return books;
	}
}
