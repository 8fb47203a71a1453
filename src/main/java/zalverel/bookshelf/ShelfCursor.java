/*
 * Wraps a database Cursor of shelf rows. Column indexes are looked up by name once in the
 * constructor and reused by readRow, which turns a row into a BookInfo. setCursor swaps in a new
 * cursor and closes the old one, so the wrapper owns the cursor it holds. position and groupCount
 * are plain values that callers set and read. loadDownloadState builds a DownloadStatus2 from
 * DownloadRestoreManager's task info. A null cursor counts as one row and reads as a type-5
 * placeholder.
 */
package zalverel.bookshelf;

import android.content.Context;
import android.database.Cursor;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import app.velvalor.DownloadRestoreManager;
import app.reader.model.DownloadStatus2;

public class ShelfCursor {
    public Cursor cursor;
    public int groupCount;
    public int position;
    /**
     * Each index stays 0 until the constructor fills it; getColumnIndex gives -1 for a missing
     * column, and readRow turns a failed read into null.
     */
    public int nameIndex = 0;
    public int idIndex = 0;
    public int coverPathIndex = 0;
    public int typeIndex = 0;
    public int coverUserDefIndex = 0;
    public int pathIndex = 0;
    public int bookIdIndex = 0;
    public int newChapterCountIndex = 0;
    public int authorIndex = 0;
    public int readSummaryIndex = 0;
    public int readPercentIndex = 0;
    public int readPositionIndex = 0;
    public int classIndex = 0;
    public int shelfItemIdIndex = 0;
    public int shelfItemTypeIndex = 0;
    public int shelfItemOrderIndex = 0;
    public int shelfItemOrderInFolderIndex = 0;
    public int shelfItemClassIndex = 0;

    /**
     * The context is not used.
     */
    public ShelfCursor(Context context, Cursor c) {
        this(c);
    }

    public ShelfCursor(Cursor c) {
        this.cursor = c;
        if (this.cursor != null) {
            this.nameIndex = this.cursor.getColumnIndex("name");
            this.idIndex = this.cursor.getColumnIndex("_id");
            this.coverPathIndex = this.cursor.getColumnIndex("coverpath");
            this.typeIndex = this.cursor.getColumnIndex("type");
            this.coverUserDefIndex = this.cursor.getColumnIndex("coverusedef");
            this.pathIndex = this.cursor.getColumnIndex("path");
            this.bookIdIndex = this.cursor.getColumnIndex("bookid");
            this.newChapterCountIndex = this.cursor.getColumnIndex("newchapcount");
            this.authorIndex = this.cursor.getColumnIndex("author");
            this.readSummaryIndex = this.cursor.getColumnIndex("readsummary");
            this.readPercentIndex = this.cursor.getColumnIndex("readpercent");
            this.readPositionIndex = this.cursor.getColumnIndex("readposition");
            this.classIndex = this.cursor.getColumnIndex("class");
            this.shelfItemIdIndex = this.cursor.getColumnIndex("shelfItemId");
            this.shelfItemTypeIndex = this.cursor.getColumnIndex("shelfItemType");
            this.shelfItemOrderIndex = this.cursor.getColumnIndex("shelfItemOrder");
            this.shelfItemOrderInFolderIndex = this.cursor.getColumnIndex("shelfItemOrderInFolder");
            this.shelfItemClassIndex = this.cursor.getColumnIndex("shelfItemClass");
        }
    }

    public int getCount() {
        // A null cursor counts as one entry, matching the placeholder readRow returns.
        return this.cursor != null ? this.cursor.getCount() : 1;
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    public int getGroupCount() {
        return this.groupCount;
    }

    public DownloadStatus2 loadDownloadState(String tag) {
        // The tag must be non-null, since its hash is the status id; with no task info the fresh
        // status is returned unchanged.
        DownloadStatus2 mDS = new DownloadStatus2(tag.hashCode());
        DOWNLOAD_INFO mInfo = DownloadRestoreManager.getInstance().getTaskInfo(tag);
        if (mInfo == null) {
            return mDS;
        }
        // speed holds the finished fraction, e.g. 250 of 1000 gives 0.25; a zero total sets 0
        // instead of a NaN or infinite ratio.
        if (mInfo.fileTotalSize == 0) {
            mDS.speed = 0.0f;
        } else {
            mDS.speed = (float) mInfo.fileCurrSize / mInfo.fileTotalSize;
        }
        mDS.retryCount = mInfo.downloadStatus;
        return mDS;
    }

    public void setCursor(Cursor cursor) {
        // The old cursor is closed only when it differs from the new one and is still open, so
        // passing the same cursor again keeps it usable.
        if (this.cursor != null && this.cursor != cursor && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        this.cursor = cursor;
    }

    public BookInfo readRow(int position) {
        if (this.cursor == null) {
            BookInfo mInfo = new BookInfo();
            mInfo.type = 5;
            return mInfo;
        }
        // Positions past the end read the last row: with 5 rows, position 8 reads row 4. An empty
        // cursor gives -1, moveToPosition fails and null is returned.
        if (position >= this.cursor.getCount()) {
            position = this.cursor.getCount() - 1;
        }
        if (this.cursor.moveToPosition(position)) {
            try {
                BookInfo bookInfo = new BookInfo();
                // sortOrder and id both come from the shelfItemOrder column; position is the
                // in-folder order and name the folder class column.
                bookInfo.sortOrder = this.cursor.getInt(this.shelfItemOrderIndex);
                bookInfo.type = this.cursor.getInt(this.shelfItemTypeIndex);
                bookInfo.id = this.cursor.getInt(this.shelfItemOrderIndex);
                bookInfo.position = this.cursor.getInt(this.shelfItemOrderInFolderIndex);
                bookInfo.name = this.cursor.getString(this.shelfItemClassIndex);
                return bookInfo;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
