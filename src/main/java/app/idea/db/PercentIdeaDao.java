/*
 * Stores reading notes positioned by book, chapter and percentage in the percentIdea table, which
 * lives in the database returned by DBAdapter.getInstance(). getContentValue and getBean map beans
 * to rows and back, and every lookup either matches the uniquecheck key or _id, or builds SQL by
 * concatenation and reads rows through queryList. getPercentCounts groups a book's notes into
 * per-chapter, per-percent tallies. Errors are logged and turned into null, false, -1, 0 or
 * partial results rather than thrown.
 */
package app.idea.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.Field;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.idea2.PercentIdeaIndex;

import java.util.ArrayList;
import java.util.HashMap;

public class PercentIdeaDao extends AbsDAO<PercentIdeaBean> {

    /**
     * Maps every row with getBean. The list is made only after rawQuery succeeds, so a failing
     * query returns null, while a failure on a later row returns the rows read so far; the cursor
     * is closed in both cases.
     */
    private ArrayList<PercentIdeaBean> queryList(String sql) {
        ArrayList<PercentIdeaBean> list = null;
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, null);
            list = new ArrayList<>();
            while (cursor.moveToNext()) {
                PercentIdeaBean idea = getBean(cursor);
                list.add(idea);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return list;
    }


    /**
     * Created when the class loads and reached through getShared.
     */
    public static PercentIdeaDao INSTANCE = new PercentIdeaDao();

    public static PercentIdeaDao getShared() {
        return INSTANCE;
    }

    /**
     * Removes every note of the book; the deleted-row count is dropped and errors are only logged.
     */
    public void deleteByBookId(long bookId) {
        try {
            getDataBase().delete(getTableName(), COLUMN_BOOK_ID + "=?", new String[]{
                    String.valueOf(bookId)
            });
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * A query error returns false, the same as no match; since uniquecheck is declared UNIQUE, at
     * most one row can match.
     */
    public boolean existsByUnique(String unique) {
        Cursor cursor = null;
        try {
            String sql = "select * from " + getTableName() + " where " + COLUMN_UNIQUE_CHECK + "=?";
            cursor = getDataBase().rawQuery(sql, new String[]{
                    unique
            });
            return cursor.getCount() > 0;
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return false;
    }

    /**
     * Returns the row with this key, or null when none exists or the query fails.
     */
    public PercentIdeaBean findByUnique(String unique) {
        Cursor cursor = null;
        try {
            String sql = "select * from " + getTableName() + " where " + COLUMN_UNIQUE_CHECK + "=?";
            cursor = getDataBase().rawQuery(sql, new String[]{
                    unique
            });
            if (cursor.moveToFirst()) {
                return getBean(cursor);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return null;
    }

    public ArrayList<PercentIdeaBean> findByBookId(long bookId) {
        // Most recently marked first, by markTime descending.
        String sql = "select * from " + getTableName() + " where " + COLUMN_BOOK_ID + "=" + bookId + " order by " + COLUMN_MARK_TIME + " desc";
        return queryList(sql);
    }

    @Override
    public long delete(PercentIdeaBean idea) {
        long code = -1;
        try {
            code = getDataBase().delete(getTableName(), COLUMN_UNIQUE_CHECK + "=?", new String[]{
                    idea.getUnique()
            });
        } catch (Exception e) {
            LOG.e(e);
        }
        return code;
    }

    public PercentIdeaBean findById(long id) {
        Cursor cursor = null;
        try {
            String sql = "select * from " + getTableName() + " where _id=" + id;
            cursor = getDataBase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                return getBean(cursor);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return null;
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public ArrayList<Field> getTableColumn() {
        ArrayList<Field> fields = new ArrayList<Field>();
        // SQLite assigns _id on insert; the UNIQUE constraint on uniquecheck rejects a second row
        // with the same key.
        fields.add(new Field("_id", "integer primary key autoincrement"));
        fields.add(new Field(COLUMN_BOOK_ID, "integer"));
        fields.add(new Field(COLUMN_CHAPTER_ID, "integer"));
        fields.add(new Field(COLUMN_CHAPTER_NAME, "text"));
        fields.add(new Field(COLUMN_REMARK, "text"));
        fields.add(new Field(COLUMN_POSITION_START, "text"));
        fields.add(new Field(COLUMN_POSITION_END, "text"));
        fields.add(new Field(COLUMN_SUMMARY, "text"));
        fields.add(new Field(COLUMN_UNIQUE_CHECK, "text UNIQUE"));
        fields.add(new Field(COLUMN_MARK_TIME, "text"));
        // SQLite gives this declared type REAL affinity because it contains DOUB, and ignores the
        // size arguments.
        fields.add(new Field(COLUMN_PERCENT, "DOUBLE(0, 17)"));
        fields.add(new Field(COLUMN_NOTE_TYPE, "integer"));
        fields.add(new Field(COLUMN_EXT1, "text"));
        fields.add(new Field(COLUMN_EXT2, "text"));
        fields.add(new Field(COLUMN_EXT3, "text"));
        return fields;
    }

    public ArrayList<PercentIdeaBean> findInChapterRange(long bookId, int chapterId, double percent, double percentSkip) {
        // Both bounds are inclusive, and the upper one is sent as an SQL sum: percent 0.25 and
        // percentSkip 0.5 give "percent>=0.25 and percent<= 0.5+0.0000000000000001".
        String sql = "select * from " + getTableName() + " where " + COLUMN_BOOK_ID + "=" + bookId +
                " and " + COLUMN_CHAPTER_ID + "=" + chapterId + " and " + COLUMN_PERCENT + ">=" + String.valueOf(percent) +
                " and " + COLUMN_PERCENT + "<= " + percentSkip + "+0.0000000000000001";
        return queryList(sql);
    }

    @Override
    public long update(PercentIdeaBean bean) {
        // Matches on bean.unique; returns the number of changed rows, which is 0 both for no match
        // and after an error.
        long code = 0;
        try {
            code = getDataBase().update(getTableName(), getContentValue(bean), COLUMN_UNIQUE_CHECK + "=?", new String[]{
                    bean.unique
            });
        } catch (Exception e) {
            LOG.e(e);
        }
        return code;
    }

    /**
     * Deletes by row id, not by the unique key.
     */
    public void deleteById(long id) {
        try {
            getDataBase().delete(getTableName(), "_id=?", new String[]{
                    String.valueOf(id)
            });
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public PercentIdeaBean getBean(Cursor cursor) {
        PercentIdeaBean idea = new PercentIdeaBean();
        idea.id = cursor.getInt(cursor.getColumnIndex("_id"));
        idea.bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
        idea.chapterId = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_ID));
        idea.chapterName = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME));
        idea.remark = cursor.getString(cursor.getColumnIndex(COLUMN_REMARK));
        idea.positionS = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION_START));
        idea.positionE = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION_END));
        idea.summary = cursor.getString(cursor.getColumnIndex(COLUMN_SUMMARY));
        idea.unique = cursor.getString(cursor.getColumnIndex(COLUMN_UNIQUE_CHECK));
        idea.style = cursor.getLong(cursor.getColumnIndex(COLUMN_MARK_TIME));
        idea.percent = cursor.getDouble(cursor.getColumnIndex(COLUMN_PERCENT));
        idea.noteType = cursor.getInt(cursor.getColumnIndex(COLUMN_NOTE_TYPE));
        idea.chapterName = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME));
        idea.floor = cursor.getInt(cursor.getColumnIndex(COLUMN_EXT1));
        LOG.I("PercentIdeaBean", "PercentIdeaBean idea.floor:" + idea.floor);
        return idea;
    }


    @Override
    public ContentValues getContentValue(PercentIdeaBean bean) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_BOOK_ID, bean.bookId);
        cv.put(COLUMN_CHAPTER_ID, bean.chapterId);
        cv.put(COLUMN_CHAPTER_NAME, bean.chapterName);
        cv.put(COLUMN_REMARK, bean.remark);
        cv.put(COLUMN_POSITION_START, bean.positionS);
        cv.put(COLUMN_POSITION_END, bean.positionE);
        cv.put(COLUMN_SUMMARY, bean.summary);
        cv.put(COLUMN_UNIQUE_CHECK, bean.unique);
        long style = bean.style;
        // A style of 0 stores the current time in milliseconds, so a new note gets a mark time;
        // any other value is kept, so updating a note leaves its mark time unchanged.
        cv.put(COLUMN_MARK_TIME, style == 0 ? System.currentTimeMillis() : style);
        cv.put(COLUMN_PERCENT, bean.percent);
        cv.put(COLUMN_NOTE_TYPE, bean.noteType);
        cv.put(COLUMN_EXT1, bean.floor);
        return cv;
    }

    /**
     * Maps chapterId to a map from exact percent to a PercentCount. For example, rows (chapter 3,
     * 0.2, type 2), (3, 0.2, type 1) and (3, 0.5, type 1) give chapter 3 with 0.2 at total 2 and
     * privateTotal 1, and 0.5 at total 1 and privateTotal 1. If an error occurs, the map keeps
     * what was gathered before it.
     */
    public HashMap<Integer, HashMap<Double, PercentIdeaIndex.PercentCount>> getPercentCounts(long bookId) {
        HashMap<Integer, HashMap<Double, PercentIdeaIndex.PercentCount>> map = new HashMap<>();
        Cursor cursor = null;
        try {
            String sql = "select * from " + getTableName() + " where " + COLUMN_BOOK_ID + "= " + bookId + " order by " + COLUMN_CHAPTER_ID + "," + COLUMN_PERCENT;
            cursor = getDataBase().rawQuery(sql, null);
            // Starting at -1 makes the first row open a chapter map.
            int lastChapterId = -1;
            double lastPercent = 0;
            HashMap<Double, PercentIdeaIndex.PercentCount> percentCountHashMap = null;
            PercentIdeaIndex.PercentCount percentCount = null;
            // rows are ordered by chapter and percent, so equal keys come one after another
            while (cursor.moveToNext()) {
                int chapterId = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_ID));
                double percent = cursor.getDouble(cursor.getColumnIndex(COLUMN_PERCENT));
                int noteType = cursor.getInt(cursor.getColumnIndex(COLUMN_NOTE_TYPE));
                if (chapterId != lastChapterId) {
                    percentCountHashMap = new HashMap<Double, PercentIdeaIndex.PercentCount>();
                    map.put(chapterId, percentCountHashMap);
                    lastChapterId = chapterId;
                    // Clearing the count forces a new entry even when the new chapter starts at
                    // the same percent the last chapter ended on, such as 0.5 in both.
                    percentCount = null;
                }
                // Percents are compared exactly, so values that differ only in the last bit get
                // separate entries.
                if (percentCount == null || percent != lastPercent) {
                    percentCount = new PercentIdeaIndex.PercentCount();
                    percentCountHashMap.put(percent, percentCount);
                    lastPercent = percent;
                }
                percentCount.total++;
                // Every note adds to total, but notes of type 2 are left out of privateTotal.
                if (noteType != 2) {
                    percentCount.privateTotal++;
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static final String TABLE_NAME = "percentIdea";
    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_CHAPTER_ID = "chapterId";
    public static final String COLUMN_CHAPTER_NAME = "chapterName";
    public static final String COLUMN_REMARK = "remark";
    public static final String COLUMN_POSITION_START = "positionS";
    public static final String COLUMN_POSITION_END = "positionE";
    public static final String COLUMN_SUMMARY = "summary";
    public static final String COLUMN_UNIQUE_CHECK = "uniquecheck";
    public static final String COLUMN_MARK_TIME = "markTime";
    public static final String COLUMN_PERCENT = "percent";
    public static final String COLUMN_NOTE_TYPE = "noteType";
    public static final String COLUMN_EXT1 = "ext1";
    public static final String COLUMN_EXT2 = "ext2";
    public static final String COLUMN_EXT3 = "ext3";
}
