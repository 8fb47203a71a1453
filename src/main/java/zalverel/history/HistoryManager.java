/*
 * Keeps browsing history in the database history table through DBAdapter and, apart from it,
 * remembers one book id in memory. addHistory deletes by the entry's fileName before inserting;
 * trimHistory keeps only the maxHistoryCount rows with the highest _id, and getHistoryPage reads
 * one page as text. The id is set by addToHistory, tested by isHistoryActive and isHistoryValid,
 * and reset to 0 by clearRecord.
 */
package zalverel.history;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

/**
 * 浏览历史记录
 */
public class HistoryManager {

    public static final HistoryManager instance = new HistoryManager();
    /**
     * Set by addHistory and read by trimHistory as the number of rows to keep.
     */
    public int maxHistoryCount = 100;
    /** The book opened from a downloaded chapter (addToHistory), 0 when none. */
    public int recordBookId;

    public static HistoryManager getInstance() {
        return instance;
    }

    public void removeHistory(int id) {
        DBAdapter.getInstance().deleteHistory(id);
    }

    public void trimHistory() {
        int historyID = 0;
        try {
            // limit N,1 skips the N highest _id rows and returns the next; with N=100 and 150 rows
            // it yields the 101st highest _id, and deleting every _id up to it leaves 100 rows.
            // With 100 rows or fewer the cursor is empty and nothing is deleted.
            String sql = "select * from history order by _id desc limit " + maxHistoryCount + ",1";
            Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
            if (cursor == null)
                return;
            if (cursor.getCount() <= 0) {
                cursor.close();
                return;
            }
            if (cursor.moveToNext()) {
                historyID = cursor.getInt(cursor.getColumnIndex("_id"));
            }

            cursor.close();
            if (historyID > 0) {
                sql = "delete from history where _id<=" + historyID;
                DBAdapter.getInstance().execSQL(sql);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public void addHistory(String json, int max) {
        maxHistoryCount = max;
        ResourceInfo mBook = new ResourceInfo();
        mBook.fileName = json;
        DBAdapter.getInstance().deleteHistory(mBook.fileName);
        DBAdapter.getInstance().insertHistory(mBook);
    }

    public void clearHistory() {
        DBAdapter.getInstance().execSQL("delete from history");
    }

    /** Notes that the reader opens book bookId from a downloaded chapter. */
    public void addToHistory(int bookId) {
        recordBookId = bookId;
    }

    public boolean isHistoryActive() {
        return recordBookId > 0;
    }

    /** The noted book still has its record and its file. */
    public boolean isHistoryValid() {
        BookItem book = DBAdapter.getInstance().queryBookID(recordBookId);
        return book != null && FILE.isExist(book.mFile);
    }

    /** The reader closed: the note is dropped. */
    public void clearRecord() {
        recordBookId = 0;
    }




    //分页获取  path页面尺寸, page页号
    public String getHistoryPage(int path, int page) {
        StringBuilder sb = new StringBuilder("");
        Cursor cursor = DBAdapter.getInstance().queryHistory(null, null);
        if(cursor.getCount()<=0){
            cursor.close();
            return "";
        }
        int pos = 0;
        // With path=10 and page=2, rows 10 to 19 are emitted as id,info joined by |; a page below
        // 1 is clamped to the first page.
        int min = (page - 1)*path;
        if(min < 0){
            min = 0;
        }
        int max = min + path;
        while (cursor.moveToNext() && pos<max) {
            if(pos<min){
                pos++;
                continue;
            }
            int _id = cursor.getInt(cursor.getColumnIndex("_id"));
            String info = cursor.getString(cursor.getColumnIndex("info"));
            if(pos>min){
                sb.append("|");
            }
            sb.append(_id+","+info);
            pos++;
        }
        cursor.close();
        return sb.toString();
    }

}
