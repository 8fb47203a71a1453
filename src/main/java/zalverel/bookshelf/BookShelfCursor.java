/*
 * Turns rows of a book shelf query into BookHolder objects for a paged grid. Column positions are
 * looked up once by name whenever a cursor is supplied, through the constructor or setCursor.
 * After that, loadBooks can read any index range using those positions, so a cursor must be set
 * before loading. For each row with a nonzero book id, getDownloadInfo adds download progress from
 * DownloadRestoreManager. The grid dimensions set through setColumns and setRows are read only by
 * getDisplayCount.
 */
package zalverel.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import app.reader.model.BookHolder;
import app.reader.model.DownloadStatus2;
import app.velvalor.DownloadRestoreManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a shelf Cursor, looks up its column indexes whenever a cursor is set and reads rows into
 * BookHolder pages.
 */
public class BookShelfCursor {
    /**
     * Grid columns and rows. Both start at 0, so until they are set getDisplayCount simply equals
     * the cursor's row count.
     */
    public int columnCount;
    public int rowCount;
    public Cursor cursor;

    /**
     * Indexes found by column name when a cursor is set. getColumnIndex yields -1 for a name the
     * cursor lacks.
     */
    public int nameColumn;
    public int idColumn;
    public int coverPathColumn;
    public int typeColumn;
    public int coverUsedefColumn;
    public int pathColumn;
    public int bookIdColumn;
    public int newChapCountColumn;
    public int pinyinColumn;
    public int ext3Column;
    public int authorColumn;
    public int readSummaryColumn;
    public int readPercentColumn;
    public int readPositionColumn;
    public int ext2Column;



    /**
     * Row count captured when the cursor was set, unlike cursorCount, which asks the cursor each
     * time it is called.
     */
    public int cachedCount;


    /**
     * The context is not kept, so this behaves exactly like the cursor-only constructor.
     */
    public BookShelfCursor(Context ctx, Cursor cursor) {
        this(cursor);
    }


    /**
     * Returns the larger of the cursor's row count and one full grid page, so a short shelf still
     * fills the page. With 3 columns and 4 rows, 5 books give 12 cells, while 20 books give 20.
     */
    public int getDisplayCount() {
        int displayCount = 0;
        if (cursorCount() < columnCount * rowCount) {

            displayCount = columnCount * rowCount;

        } else {

            displayCount = cursorCount();
        }
        return displayCount;
    }

    /**
     * Reads rows startIndex through startIndex + size - 1 into new holders, clipped to the last
     * row. On a 12-row cursor, startIndex 10 with size 6 reads only rows 10 and 11. A start at or
     * past the end gives an empty list.
     */
    public List<BookHolder> loadBooks(int startIndex, int size) {
        int endIndex = startIndex + size - 1;
        ArrayList<BookHolder> readedData = new ArrayList<>();
        if (endIndex >= cursorCount()) {
            endIndex = cursorCount() - 1;
        }
        for (int i = startIndex; i <= endIndex; i++) {
            BookHolder holder = new BookHolder();
            // Any failure while reading a row is logged, and the holder, filled up to the failing
            // column, is still added, so the result keeps one entry per row.
            try {
                cursor.moveToPosition(i);
                holder.uniqueId = cursor.getInt(idColumn);
                holder.bookName = cursor.getString(nameColumn);
                holder.bookType = cursor.getInt(typeColumn);
                // A coverusedef value of 0 marks the cover for updating. Any other value leaves
                // updateCover false.
                holder.updateCover = cursor.getInt(coverUsedefColumn) == 0;
                holder.coverPath = cursor.getString(coverPathColumn);
                holder.bookPath = cursor.getString(pathColumn);
                holder.bookId = cursor.getInt(bookIdColumn);
                holder.newChapter = false;
                int tmp = cursor.getInt(newChapCountColumn);
                if (tmp > 0) {
                    holder.newChapter = true;
                }
                holder.author = cursor.getString(authorColumn);
                holder.readSummary = cursor.getString(readSummaryColumn);
                holder.readPosition = cursor.getString(readPositionColumn);
                holder.readPercent = cursor.getString(readPercentColumn);

                // When there is no stored cover but the book path has a nonempty name without its
                // extension, the cover path is derived from the book path.
                if(TextUtils.isEmpty(holder.coverPath) && !TextUtils.isEmpty(FILE.getNameNoPostfix(holder.bookPath))){
                    holder.coverPath = PATH.getCoverPathName(holder.bookPath);
                }
                holder.chapterTotal = cursor.getInt(ext2Column);
            } catch (Exception e) {
                LOG.e(e);
            }
            // Only rows with a nonzero book id look up download progress. Other rows get an empty
            // status.
            if (holder.bookId != 0) {
                holder.bookStatus = getDownloadInfo(holder.bookPath);
            } else {
                holder.bookStatus = new DownloadStatus2();
            }
            readedData.add(holder);
        }
        return readedData;
    }


    /**
     * Builds a status keyed by the path's hash code and returns it unchanged when the restore
     * manager has no task for the path. Otherwise speed gets the downloaded fraction: 250 of 1000
     * bytes gives 0.25, and a zero total gives 0 instead of dividing by zero. retryCount receives
     * the task's download status value.
     */
    public DownloadStatus2 getDownloadInfo(String bookPath) {

        DownloadStatus2 result = new DownloadStatus2(bookPath.hashCode());
        DOWNLOAD_INFO info = DownloadRestoreManager.getInstance().getTaskInfo(bookPath);
        if (info == null) return result;

        int status = info.downloadStatus;
        if (info.fileTotalSize == 0) {
            result.speed = 0;
        } else {
            result.speed = info.fileCurrSize / (float) info.fileTotalSize;
        }
        result.retryCount = status;
        return result;
    }

    /**
     * Looks up every column index once. With a null cursor, all indexes and cachedCount stay 0.
     */
    public BookShelfCursor(Cursor cursor) {
        this.cursor = cursor;
        if (cursor != null) {
            nameColumn = this.cursor.getColumnIndex("name");
            idColumn = this.cursor.getColumnIndex("_id");
            coverPathColumn = this.cursor.getColumnIndex("coverpath");
            typeColumn = this.cursor.getColumnIndex("type");
            coverUsedefColumn = this.cursor.getColumnIndex("coverusedef");
            pathColumn = this.cursor.getColumnIndex("path");
            bookIdColumn = this.cursor.getColumnIndex("bookid");
            newChapCountColumn = this.cursor.getColumnIndex("newchapcount");
            pinyinColumn = this.cursor.getColumnIndex("pinyin");
            ext3Column = this.cursor.getColumnIndex("ext_txt3");
            authorColumn = this.cursor.getColumnIndex("author");
            readSummaryColumn = this.cursor.getColumnIndex("readsummary");
            readPercentColumn = this.cursor.getColumnIndex("readpercent");
            readPositionColumn = this.cursor.getColumnIndex("readposition");
            ext2Column = this.cursor.getColumnIndex("ext_int2");

            cachedCount = this.cursor.getCount();
        }
    }


    public void setColumns(int columns) {
        this.columnCount = columns;
    }

    public int getColumns() {
        return columnCount;
    }


    /**
     * Swaps the cursor and looks up the indexes again. Passing null keeps the previous indexes but
     * resets cachedCount to 0, since cursorCount treats a missing cursor as empty.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        if (cursor != null) {
            nameColumn = cursor.getColumnIndex("name");
            idColumn = cursor.getColumnIndex("_id");
            coverPathColumn = cursor.getColumnIndex("coverpath");
            typeColumn = cursor.getColumnIndex("type");
            coverUsedefColumn = cursor.getColumnIndex("coverusedef");
            pathColumn = cursor.getColumnIndex("path");
            bookIdColumn = cursor.getColumnIndex("bookid");
            newChapCountColumn = cursor.getColumnIndex("newchapcount");
            pinyinColumn = cursor.getColumnIndex("pinyin");
            ext3Column = cursor.getColumnIndex("ext_txt3");
            authorColumn = cursor.getColumnIndex("author");
            readSummaryColumn = cursor.getColumnIndex("readsummary");
            readPercentColumn = cursor.getColumnIndex("readpercent");
            readPositionColumn = cursor.getColumnIndex("readposition");
            ext2Column = cursor.getColumnIndex("ext_int2");
        }
        cachedCount = cursorCount();
    }


    public int getRows() {
        return rowCount;
    }

    public void setRows(int rows) {
        this.rowCount = rows;
    }


    public int getCachedCount() {
        return cachedCount;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Live row count, or 0 when no cursor is set. Both loadBooks and getDisplayCount use this
     * rather than cachedCount.
     */
    public int cursorCount() {
        return cursor == null ? 0 : cursor.getCount();
    }
}
