package zalverel.idea;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.idea2.IdeaSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The paragraph idea counts the reader keeps for chapters out of memory (table paragrahIdea, in
 * the main database): per book, chapter and paragraph group, how many ideas there are, kept apart
 * for percent-positioned books. IdeaCache stores rows as IdeaSummary with totalCount = book id,
 * privateCount = chapter, groupId = group, selected = percent and publicCount = the count.
 */
public class LocalIdeaDao extends AbsDAO<IdeaSummary> {

    public static final String TABLE_NAME = "paragrahIdea";
    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_CHAPTER_ID = "chapterId";
    public static final String COLUMN_GROUP_ID = "groupId";
    public static final String COLUMN_PERCENT = "percent";
    public static final String COLUMN_COUNT = "count";

    private static final LocalIdeaDao INSTANCE = new LocalIdeaDao();

    public static LocalIdeaDao getInstance() {
        return INSTANCE;
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<DBAdapter.Field> getTableColumn() {
        ArrayList<DBAdapter.Field> columns = new ArrayList<>();
        columns.add(new DBAdapter.Field(KEY_ID, KEY_PRIMARY));
        columns.add(new DBAdapter.Field(COLUMN_BOOK_ID, "integer"));
        columns.add(new DBAdapter.Field(COLUMN_CHAPTER_ID, "integer"));
        columns.add(new DBAdapter.Field(COLUMN_GROUP_ID, "real"));
        columns.add(new DBAdapter.Field(COLUMN_PERCENT, "integer"));
        columns.add(new DBAdapter.Field(COLUMN_COUNT, "integer"));
        return columns;
    }

    @Override
    public String getIndexSql() {
        return "create index if not exists idx_paragrahIdea_book on " + TABLE_NAME + " ("
                + COLUMN_BOOK_ID + "," + COLUMN_CHAPTER_ID + ");";
    }

    @Override
    public ContentValues getContentValue(IdeaSummary summary) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BOOK_ID, summary.totalCount);
        values.put(COLUMN_CHAPTER_ID, summary.privateCount);
        values.put(COLUMN_GROUP_ID, summary.groupId);
        values.put(COLUMN_PERCENT, summary.selected ? TRUE : FALSE);
        values.put(COLUMN_COUNT, summary.publicCount);
        return values;
    }

    @Override
    public IdeaSummary getBean(Cursor cursor) {
        IdeaSummary summary = new IdeaSummary();
        summary.totalCount = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
        summary.privateCount = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_ID));
        summary.groupId = cursor.getDouble(cursor.getColumnIndex(COLUMN_GROUP_ID));
        summary.selected = cursor.getInt(cursor.getColumnIndex(COLUMN_PERCENT)) == TRUE;
        summary.publicCount = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT));
        return summary;
    }

    private static final String ROW_WHERE = COLUMN_BOOK_ID + "=? and " + COLUMN_CHAPTER_ID + "=? and "
            + COLUMN_GROUP_ID + "=? and " + COLUMN_PERCENT + "=?";

    private static String[] rowArgs(IdeaSummary summary) {
        return new String[]{String.valueOf(summary.totalCount), String.valueOf(summary.privateCount),
                String.valueOf(summary.groupId), String.valueOf(summary.selected ? TRUE : FALSE)};
    }

    @Override
    public long delete(IdeaSummary summary) {
        return delete(ROW_WHERE, rowArgs(summary));
    }

    /** Sets the count of the summary's row; 0 when there is no such row yet. */
    @Override
    public long update(IdeaSummary summary) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_COUNT, summary.publicCount);
        return getDataBase().update(getTableName(), values, ROW_WHERE, rowArgs(summary));
    }

    /** Removes the book's rows of the given chapters (percent-positioned ones or not). */
    public void clearChapters(int bookId, boolean percent, Integer[] chapters) {
        if (chapters == null || chapters.length == 0) {
            return;
        }
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(bookId));
        args.add(String.valueOf(percent ? TRUE : FALSE));
        String where = COLUMN_BOOK_ID + "=? and " + COLUMN_PERCENT + "=? and " + COLUMN_CHAPTER_ID + " in ("
                + placeholders(chapters, args) + ")";
        delete(where, args.toArray(new String[0]));
    }

    /**
     * The stored counts of the given chapters, by chapter and then group. Chapters without rows
     * are absent; null when the query fails.
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> queryChapterMap(int bookId, boolean percent,
                                                                                          Integer[] chapters) {
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> map = new ConcurrentHashMap<>();
        if (chapters == null || chapters.length == 0) {
            return map;
        }
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(bookId));
        args.add(String.valueOf(percent ? TRUE : FALSE));
        String sql = "select * from " + getTableName() + " where " + COLUMN_BOOK_ID + "=? and " + COLUMN_PERCENT
                + "=? and " + COLUMN_CHAPTER_ID + " in (" + placeholders(chapters, args) + ")";
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, args.toArray(new String[0]));
            while (cursor.moveToNext()) {
                IdeaSummary summary = getBean(cursor);
                ConcurrentHashMap<Double, Integer> groups = map.get(summary.privateCount);
                if (groups == null) {
                    groups = new ConcurrentHashMap<>();
                    map.put(summary.privateCount, groups);
                }
                groups.put(summary.groupId, summary.publicCount);
            }
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            Util.close(cursor);
        }
        return map;
    }

    /** Removes the book's rows of every chapter not in keepChapters; nothing when it is empty. */
    public void deleteChapterIds(int bookId, ArrayList<Integer> keepChapters) {
        if (keepChapters == null || keepChapters.isEmpty()) {
            return;
        }
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(bookId));
        String where = COLUMN_BOOK_ID + "=? and " + COLUMN_CHAPTER_ID + " not in ("
                + placeholders(keepChapters.toArray(new Integer[0]), args) + ")";
        delete(where, args.toArray(new String[0]));
    }

    public void deleteByBookId(long bookId) {
        delete(COLUMN_BOOK_ID + "=?", new String[]{String.valueOf(bookId)});
    }

    /** Removes the rows of the books whose ids are listed, comma separated (e.g. "12,7"). */
    public void deleteLocalIdeas(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        List<String> args = new ArrayList<>();
        StringBuilder marks = new StringBuilder();
        for (String id : bookIds.split(",")) {
            if (id.trim().length() == 0) {
                continue;
            }
            if (marks.length() > 0) {
                marks.append(',');
            }
            marks.append('?');
            args.add(id.trim());
        }
        if (args.isEmpty()) {
            return;
        }
        delete(COLUMN_BOOK_ID + " in (" + marks + ")", args.toArray(new String[0]));
    }

    /** "?,?,..." for the values, which are added to args. */
    private static String placeholders(Integer[] values, List<String> args) {
        StringBuilder marks = new StringBuilder();
        for (Integer value : values) {
            if (value == null) {
                continue;
            }
            if (marks.length() > 0) {
                marks.append(',');
            }
            marks.append('?');
            args.add(String.valueOf(value));
        }
        return marks.toString();
    }
}
