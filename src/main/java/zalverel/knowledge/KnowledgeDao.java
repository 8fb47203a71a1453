package zalverel.knowledge;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.knowledge.bean.KnowledgeDbBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * The knowledge entities found per chapter of a book (table knowledge, in the main database), one
 * row per book and chapter, with the time they were stored.
 */
public class KnowledgeDao extends AbsDAO<KnowledgeDbBean> {

    public static final String TABLE_NAME = "knowledge";
    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_CHAPTER_INDEX = "chapterIndex";
    public static final String COLUMN_ENTITY = "entity";
    public static final String COLUMN_TIME = "time";

    private static final KnowledgeDao INSTANCE = new KnowledgeDao();

    public static KnowledgeDao getInstance() {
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
        columns.add(new DBAdapter.Field(COLUMN_CHAPTER_INDEX, "integer"));
        columns.add(new DBAdapter.Field(COLUMN_ENTITY, "text"));
        columns.add(new DBAdapter.Field(COLUMN_TIME, "text"));
        return columns;
    }

    @Override
    public ContentValues getContentValue(KnowledgeDbBean bean) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BOOK_ID, bean.bookId);
        values.put(COLUMN_CHAPTER_INDEX, bean.chapterIndex);
        values.put(COLUMN_ENTITY, bean.entity);
        values.put(COLUMN_TIME, bean.time);
        return values;
    }

    @Override
    public KnowledgeDbBean getBean(Cursor cursor) {
        KnowledgeDbBean bean = new KnowledgeDbBean();
        bean.bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
        bean.chapterIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_INDEX));
        bean.entity = cursor.getString(cursor.getColumnIndex(COLUMN_ENTITY));
        bean.time = cursor.getString(cursor.getColumnIndex(COLUMN_TIME));
        return bean;
    }

    private static final String ROW_WHERE = COLUMN_BOOK_ID + "=? and " + COLUMN_CHAPTER_INDEX + "=?";

    @Override
    public long delete(KnowledgeDbBean bean) {
        return delete(ROW_WHERE, new String[]{String.valueOf(bean.bookId), String.valueOf(bean.chapterIndex)});
    }

    /** Rewrites the row of the bean's book and chapter; 0 when there is none yet. */
    @Override
    public long update(KnowledgeDbBean bean) {
        try {
            return getDataBase().update(getTableName(), getContentValue(bean), ROW_WHERE,
                    new String[]{String.valueOf(bean.bookId), String.valueOf(bean.chapterIndex)});
        } catch (Exception e) {
            LOG.e(e);
            return 0;
        }
    }

    /** The stored row of the book's chapter, or null. */
    public KnowledgeDbBean query(String bookId, String chapterIndex) {
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery("select * from " + getTableName() + " where " + ROW_WHERE,
                    new String[]{bookId, chapterIndex});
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
}
