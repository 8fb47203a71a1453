package app.idea.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.Field;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * dao for the paragraphMark table: where each highlight's idea sits (chapter, paragraph, offset)
 * and its note type. A row is keyed by notesid, the highlight id the layout core also knows as
 * the paragraph mark id. The table is made on first use.
 */
public class ReadStatTableSchema extends AbsDAO<ParagraphIdeaBean> {

    public static final String TABLE_NAME = "paragraphMark";
    public static final String COLUMN_NOTES_ID = "notesid";
    public static final String COLUMN_CHAPTER_ID = "chapterid";
    public static final String COLUMN_CHAPTER_NAME = "chaptername";
    public static final String COLUMN_PARAGRAPH_ID = "paragraphid";
    public static final String COLUMN_PARAGRAPH_OFFSET = "paragraphoffset";
    public static final String COLUMN_NOTE_TYPE = "notestype";

    private static ReadStatTableSchema sInstance;

    public static synchronized ReadStatTableSchema getInstance() {
        if (sInstance == null) {
            sInstance = new ReadStatTableSchema();
            if (!sInstance.getDataBase().isTBExist(TABLE_NAME)) {
                sInstance.createTable();
            }
        }
        return sInstance;
    }

    /**
     * null when no row has this mark id or the query fails
     */
    public ParagraphIdeaBean findByParagraphMarkId(long markId) {
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_NOTES_ID + "=?",
                    new String[]{String.valueOf(markId)});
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

    /**
     * the table lives in the database DBAdapter opens
     */
    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<Field> getTableColumn() {
        ArrayList<Field> fields = new ArrayList<Field>();
        fields.add(new Field(KEY_ID, KEY_PRIMARY));
        fields.add(new Field(COLUMN_NOTES_ID, "integer UNIQUE"));
        fields.add(new Field(COLUMN_CHAPTER_ID, "integer"));
        fields.add(new Field(COLUMN_CHAPTER_NAME, "text"));
        fields.add(new Field(COLUMN_PARAGRAPH_ID, "double"));
        fields.add(new Field(COLUMN_PARAGRAPH_OFFSET, "integer"));
        fields.add(new Field(COLUMN_NOTE_TYPE, "integer"));
        return fields;
    }

    @Override
    public ContentValues getContentValue(ParagraphIdeaBean bean) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NOTES_ID, bean.notesId);
        values.put(COLUMN_CHAPTER_ID, bean.chapterId);
        values.put(COLUMN_CHAPTER_NAME, bean.chapterName);
        values.put(COLUMN_PARAGRAPH_ID, bean.paragraphId);
        values.put(COLUMN_PARAGRAPH_OFFSET, bean.paragraphOffset);
        values.put(COLUMN_NOTE_TYPE, bean.noteType);
        return values;
    }

    @Override
    public ParagraphIdeaBean getBean(Cursor cursor) {
        ParagraphIdeaBean bean = new ParagraphIdeaBean();
        bean.notesId = cursor.getLong(cursor.getColumnIndex(COLUMN_NOTES_ID));
        bean.chapterId = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_ID));
        bean.chapterName = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME));
        bean.paragraphId = cursor.getDouble(cursor.getColumnIndex(COLUMN_PARAGRAPH_ID));
        bean.paragraphOffset = cursor.getInt(cursor.getColumnIndex(COLUMN_PARAGRAPH_OFFSET));
        bean.noteType = cursor.getInt(cursor.getColumnIndex(COLUMN_NOTE_TYPE));
        return bean;
    }

    @Override
    public long delete(ParagraphIdeaBean bean) {
        return delete(COLUMN_NOTES_ID + "=?", new String[]{String.valueOf(bean.notesId)});
    }

    /**
     * 0 both when no row has this notesid and when the update fails
     */
    @Override
    public long update(ParagraphIdeaBean bean) {
        long code = 0;
        try {
            code = getDataBase().update(TABLE_NAME, getContentValue(bean), COLUMN_NOTES_ID + "=?",
                    new String[]{String.valueOf(bean.notesId)});
        } catch (Exception e) {
            LOG.e(e);
        }
        return code;
    }
}
