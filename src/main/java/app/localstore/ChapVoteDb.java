/*
 * Stores chapter vote state in two SQLite tables. The chapVote table holds one vote record per
 * book and chapter index. The failvote table holds book, chapter and a voted flag. openDatabase
 * places the file on external storage when it is available and otherwise in the app's database
 * directory, deletes the copy at the other location, and opens it through VoteDbHelper. Save
 * methods replace a row by deleting the matching key and then inserting. Most query methods hand
 * back an open Cursor that the caller must close, or null when the query throws.
 */
package app.localstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.util2.StorageUtil;
import zalverel.idea2.DatabaseHelperBase;
import zalverel.chapter.vote.ChapterVote;
import zalverel.chapter.vote.ChapterVoteItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChapVoteDb extends AbsDBAdapter {

    public static final int dbVersion = 1;
    public static final String dbFileName = "chapvote.db";

    public DatabaseHelperBase dbHelper;
    /**
     * close resets this to null, so the next getInstance builds a fresh adapter.
     */
    public static ChapVoteDb instance;

    public static ChapVoteDb getInstance() {
        if (instance == null) {
            synchronized (ChapVoteDb.class) {
                if (instance == null) {
                    instance = new ChapVoteDb();
                }
            }
        }
        return instance;
    }

    @Override
    public void init() {
        // Passes true so the helper is always built and opened, even when the file already exists.
        openDatabase(true);
    }

    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            // Clearing the singleton only when a database was open leaves instance untouched if
            // mDB was never set.
            instance = null;
        }

    }

    public void reopenDatabase() {
        // With false, a new helper is opened only when the database file is missing at its target
        // location.
        openDatabase(false);
    }

    public SQLiteDatabase getDatabase() {
        // Goes through the current singleton, so in the usual case the file exists and mDB is
        // returned as it was.
        ChapVoteDb.getInstance().reopenDatabase();
        return mDB;
    }

    @Override
    public void open() {
        // Whether the database counts as open is decided by isOpen in the parent class.
        if (!isOpen()) {
            init();
        }
    }

    public void openDatabase(boolean bCreate) {
        File dst = null;
        File file = null;
        String path = "";
        // path stays empty in the internal-storage case, and that empty value is what VoteDbHelper
        // receives.
        if (StorageUtil.isExternalStorage(false)) {
            // 支持外存时数据库放在外存目录，并删除内部存储中的旧库
            path = PATH.getChapVoteDir();
            dst = new File(path + dbFileName);
            try {
                file = IreaderApplication.getInstance().getDatabasePath(dbFileName);
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
                file = null;
            }
        } else {
            // 不支持外存时数据库放在内部存储，并删除外存目录中的旧库
            dst = IreaderApplication.getInstance().getDatabasePath(dbFileName);
            file = new File(PATH.getChapVoteDir() + dbFileName);
        }

        // Deletes the copy at the location not in use, so only one database file remains.
        if (file != null && file.exists()) {
            file.delete();
        }
        synchronized (this) {
            // Skips reopening when the file already exists and bCreate is false. Any exception
            // while opening leaves dbHelper and mDB as they were.
            if (!dst.exists() || bCreate) {
                try {
                    dbHelper = new VoteDbHelper(path);
                    mDB = dbHelper.openWritable();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Columns are listed in table order; the book id and chapter index names are passed after the
     * list.
     */
    public String getChapVoteCreateSql() {
        List<TableColumn> columns = new ArrayList<TableColumn>();
        columns.add(new TableColumn(bookIdColumn, "integer"));
        columns.add(new TableColumn(chapIndexColumn, "integer"));
        columns.add(new TableColumn(voteCountColumn, "integer"));
        columns.add(new TableColumn(expireColumn, "integer"));
        columns.add(new TableColumn(isShowColumn, "integer"));
        columns.add(new TableColumn(startTimeColumn, "text"));
        columns.add(new TableColumn(isVotedColumn, "integer"));
        // bookIdName and bookIdColumn hold the same string, so either names the same column.
        return generateCreateTableSql(chapVoteTable, columns, bookIdName, chapIndexColumn);
    }

    public String getFailVoteCreateSql() {
        List<TableColumn> columns = new ArrayList<TableColumn>();
        columns.add(new TableColumn(bookIdColumn, "integer"));
        columns.add(new TableColumn(chapterColumn, "integer"));
        columns.add(new TableColumn(isVotedFailColumn, "integer"));
        return generateCreateTableSql(failVoteTable, columns, bookIdName, chapterColumn);
    }

    private ContentValues buildChapVoteValues(ChapterVote vote) {
        ContentValues values = new ContentValues();
        values.put(bookIdColumn, vote.bookId);
        values.put(chapIndexColumn, vote.chapIndex);
        values.put(voteCountColumn, vote.voteCount);
        values.put(expireColumn, vote.expire);
        values.put(isShowColumn, vote.isShow);
        values.put(startTimeColumn, vote.startTime);
        // The boolean is stored as VOTED (1) or NOT_VOTED (-1), which is what isChapVoted compares
        // against.
        values.put(isVotedColumn, vote.isVoted ? VOTED : NOT_VOTED);
        return values;
    }

    private ContentValues buildFailVoteValues(String bookId, String chapter, String isVoted) {
        ContentValues values = new ContentValues();
        values.put(bookIdColumn, bookId);
        values.put(chapterColumn, chapter);
        values.put(isVotedFailColumn, isVoted);
        return values;
    }

    /**
     * A null vote is ignored. The delete before the insert keeps at most one row per book and
     * chapter index for writes made here.
     */
    public void saveChapVote(ChapterVote vote) {
        if (vote == null) {
            return;
        }
        try {
            //删除过时的
            this.delete(chapVoteTable, bookIdName + "=? and " + chapIndexColumn + "=?",
                    new String[] {vote.bookId, String.valueOf(vote.chapIndex)});
            this.insert(chapVoteTable, null, buildChapVoteValues(vote));
        } catch (Exception e) {
            // Errors are logged only, so a failed insert after a successful delete leaves no row
            // for that chapter.
            LOG.E("DB",e.toString());
        }
    }
    
    public void deleteChapVotes(String bookId){
        try {
            // Removes every chapter vote row of the book.
            this.delete(chapVoteTable, bookIdName + "=? ", new String[] {bookId});
        } catch (Exception e) {
           LOG.E("DB",e.toString());
        }
    }

    /**
     * cid is matched against the chapIndex column; the caller owns the returned cursor.
     */
    public Cursor queryChapVote(String bookId, String cid) {
        Cursor query = null;
        try {
           query =  query(chapVoteTable, null, bookIdName + "=? and " + chapIndexColumn + "=?",
                    new String[] {bookId, cid}, null, null, null);
        } catch (Exception e) {
            
        }
        return query;
    }
    
    /**
     * Both bounds are inclusive, so startindex 3 and endindex 5 select chapters 3, 4 and 5.
     */
    public Cursor queryChapVotesRange(String bookId, int startindex, int endindex){
        Cursor query = null;
        try {
            query =  query(chapVoteTable, null, bookIdName + "=? and " + chapIndexColumn + " >= ? and "
                    + chapIndexColumn + " <= ?",
                     new String[] {bookId, String.valueOf(startindex), String.valueOf(endindex)}, null, null, null);
         } catch (Exception e) {
             
         }
         return query;
    }
    
    /**
     * Returns a cursor with one row and one column holding the count over the same inclusive range
     * as queryChapVotesRange.
     */
    public Cursor countChapVotes(String bookId, int startIndex, int end){
        StringBuilder sbBuilder = new StringBuilder();
        sbBuilder.append("select count(*) from ");
        sbBuilder.append(chapVoteTable);
        sbBuilder.append(" where ");
        sbBuilder.append(bookIdName);
        sbBuilder.append(" = ?");
        sbBuilder.append(" and " );
        sbBuilder.append(chapIndexColumn);
        sbBuilder.append(" >= ?");
        sbBuilder.append(" and ");
        sbBuilder.append(chapIndexColumn);
        sbBuilder.append(" <= ?");
        
        Cursor query = null;
        try {
             query = rawQuery(sbBuilder.toString(), new String[] {String.valueOf(bookId),
                     String.valueOf(startIndex), String.valueOf(end)});
         } catch (Exception e) {
             
         }
         return query;
    }
    
    /**
     * Reads only the first matching row. The result is false when there is no row, when isVoted is
     * NOT_VOTED, or when anything throws.
     */
    public boolean isChapVoted(String bookId, String cid){
        Cursor  query = null;
        try {
            query =  query(chapVoteTable, null, bookIdName + "=? and " + chapIndexColumn + "=?",
                     new String[] {bookId, cid}, null, null, null);
           if(query.moveToFirst()){
               int votedColumnIndex = query.getColumnIndex(isVotedColumn);
               int isVoted = query.getInt(votedColumnIndex);
               if(isVoted == VOTED){
                   return true;
               }else{
                   return false;
               }
           }
          } catch (Exception e) {
              LOG.E("DB", e.toString());
              return false;
          }finally{
              // Runs on every return path, including the early returns inside the try.
              Util.close(query);
          }
          return false;
    }
    
    
    /**
     * Uses mDB directly, so the database must already be open.
     */
    public Cursor queryAllFailVotes() {
        Cursor query = null;
        try {
           query = mDB.rawQuery("select * from " + failVoteTable, null);
        } catch (Exception e) {

        }
        return query;
    }

    /**
     * Groups failvote rows by book id. Rows (b1, 3), (b1, 4) and (b2, 1) give {b1: [3, 4], b2:
     * [1]}.
     */
    public Map<String, List<ChapterVoteItem>> getAllFailVotes() {
        Map<String, List<ChapterVoteItem>> map = new ArrayMap<>();
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery("select * from " + failVoteTable, null);
            while (cursor.moveToNext()) {
                ChapterVoteItem item = new ChapterVoteItem();
                int bookIdIndex = cursor.getColumnIndex(bookIdColumn);
                int chapterIndex = cursor.getColumnIndex(chapterColumn);
                // isVotedColumn and isVotedFailColumn are the same string, so this finds the
                // failvote flag column.
                int isVotedIndex = cursor.getColumnIndex(isVotedColumn);

                item.bookId = cursor.getString(bookIdIndex);
                item.chapter = cursor.getInt(chapterIndex);
                item.isVoted = cursor.getInt(isVotedIndex);

                List<ChapterVoteItem> votes;
                if (map.containsKey(item.bookId)) {
                    votes = map.get(item.bookId);
                } else {
                    votes = new ArrayList<>();
                }
                votes.add(item);
                // Putting the list back is only needed for a new key; an existing key gets the
                // same list again.
                map.put(item.bookId, votes);
            }
        } catch (Exception e) {

        } finally {
            // If reading stops on an exception, the rows grouped so far are still returned.
            Util.close(cursor);
        }
        return map;
    }

    /**
     * Replaces any row for the same book and chapter, so repeated saves keep one row.
     */
    public void saveFailVote(String bookId, String chapter, String isVoted) {
        try {
            mDB.delete(failVoteTable, bookIdName + "=? and " + chapterColumn + "=?",
                    new String[] { bookId, String.valueOf(chapter) });
            ContentValues values = buildFailVoteValues(bookId, chapter, isVoted);
            mDB.insert(failVoteTable, null, values);
        } catch (Exception e) {

        }
    }

    public void deleteFailVote(String bookId, String chapter) {
        try {
            mDB.delete(failVoteTable, bookIdName + "=? and " + chapterColumn + "=?",
                    new String[] { bookId, chapter });
        } catch (Exception e) {

        }
    }
    
    /**
     * A null list throws, because size() is called before the try.
     */
    public void deleteFailVotes(String bookId, List<String> chapters){
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for(int i = 0; i < chapters.size() ; i++){
            if(i != 0){
                sb.append(", ");
            }
            sb.append("?");
        }
        // Chapters ["3", "7"] give "(?, ?)", one placeholder per chapter.
        sb.append(")");
        StringBuilder builder = new StringBuilder();
        builder.append("delete from ");
        builder.append(failVoteTable);
        builder.append(" where ");
        builder.append(bookIdName);
        builder.append(" = ?");
        builder.append(" and ");
        builder.append(chapterColumn);
        builder.append(" in ");
        builder.append(sb.toString());
        // 第一个参数为 bookId，其后依次为各章节
        Object[] bindArgs = new Object[chapters.size() + 1];
        bindArgs[0] = bookId;
        for (int i = 0; i < chapters.size(); i++) {
            bindArgs[i + 1] = chapters.get(i);
        }
        try {
            mDB.execSQL(builder.toString(), bindArgs);
        } catch (Exception e) {

        }
    }
    
    public Cursor queryFailVotes(String bookId){
        // Not wrapped in a try, so errors reach the caller, unlike the other queries here.
        return mDB.query(failVoteTable, null, bookIdName + "=?", new String[] { bookId }, null, null, null);
    }
    
    public static final String idColumn = "id";
    public static final String chapIndexColumn = "chapIndex";
    public static final String voteCountColumn = "voteCount";
    public static final String expireColumn = "expire";
    public static final String isShowColumn = "isShow";
    public static final String startTimeColumn = "startTime";
    public static final String isVotedColumn = "isVoted";
    public static final String chapVoteTable = "chapVote";

    /**
     * Used in where clauses, while the value builders use bookIdColumn.
     */
    public static final String bookIdName = "bookId";
    public static final String bookIdColumn = "bookId";
    public static final String chapterColumn = "chapter";
    public static final String isVotedFailColumn = "isVoted";
    public static final String failVoteTable = "failvote";
    
    /**
     * Stored in isVoted for chapters that were not voted; VOTED is 1.
     */
    private static final int NOT_VOTED = -1;
    private static final int VOTED = 1;

}
