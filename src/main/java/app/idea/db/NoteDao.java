package app.idea.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter.Field;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.db.AbsDAO;

import java.util.ArrayList;

/**
 * 服务器笔记
 * the second table of idea.db, beside serverIdea: notes (posts) as the server gives them, keyed by
 * the server's note id. Only a note's own fields are kept; its user, circle and extra info are not.
 */
public class NoteDao extends AbsDAO<Note> {
    public static NoteDao instance = new NoteDao();

    public static NoteDao getInstance() {
        return instance;
    }

    public static final String TABLE_NAME_NOTE = "serverNote";

    // //////定义字段///////
    public static final String NOTE_ID = "noteId";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String CONTENT = "content";
    public static final String REL = "rel";
    public static final String TS = "ts";
    public static final String LIKE_NUM = "likeNum";
    public static final String REPLY_NUM = "replyNum";
    public static final String LIKED = "liked";
    public static final String IS_AUTHOR = "isAuthor";

    @Override
    public ArrayList<Field> getTableColumn() {
        ArrayList<Field> fields = new ArrayList<Field>();
        fields.add(new Field(KEY_ID, KEY_PRIMARY));
        fields.add(new Field(NOTE_ID, "integer"));
        fields.add(new Field(TYPE, "integer"));
        fields.add(new Field(NAME, "text"));
        fields.add(new Field(CONTENT, "text"));
        fields.add(new Field(REL, "text"));
        fields.add(new Field(TS, "text"));
        fields.add(new Field(LIKE_NUM, "integer"));
        fields.add(new Field(REPLY_NUM, "integer"));
        fields.add(new Field(LIKED, "integer"));
        fields.add(new Field(IS_AUTHOR, "integer"));
        return fields;
    }

    @Override
    public String getIndexSql() {
        return "CREATE INDEX IF NOT EXISTS " + getTableName() + "_" + NOTE_ID + " ON " + getTableName() + "("
                + NOTE_ID + ")";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME_NOTE;
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return IdeaDbAdapter.getInstance();
    }

    /**
     * the row of the same note id is rewritten; 0 when there is none, so insert adds it
     */
    @Override
    public long update(Note note) {
        return getDataBase().update(getTableName(), getContentValue(note), NOTE_ID + "=?",
                new String[]{String.valueOf(note.id)});
    }

    @Override
    public long delete(Note note) {
        return getDataBase().delete(getTableName(), NOTE_ID + "=?", new String[]{String.valueOf(note.id)});
    }

    @Override
    public ContentValues getContentValue(Note note) {
        ContentValues cv = new ContentValues();
        cv.put(NOTE_ID, note.id);
        cv.put(TYPE, note.type);
        cv.put(NAME, note.name);
        cv.put(CONTENT, note.content);
        cv.put(REL, note.rel);
        cv.put(TS, note.ts);
        cv.put(LIKE_NUM, note.like_num);
        cv.put(REPLY_NUM, note.reply_num);
        // flags are stored as AbsDAO.TRUE / FALSE
        cv.put(LIKED, note.liked ? TRUE : FALSE);
        cv.put(IS_AUTHOR, note.is_author);
        return cv;
    }

    @Override
    public Note getBean(Cursor c) {
        Note note = new Note();
        note.id = c.getInt(c.getColumnIndex(NOTE_ID));
        note.type = c.getInt(c.getColumnIndex(TYPE));
        note.name = c.getString(c.getColumnIndex(NAME));
        note.content = c.getString(c.getColumnIndex(CONTENT));
        note.rel = c.getString(c.getColumnIndex(REL));
        note.ts = c.getString(c.getColumnIndex(TS));
        note.like_num = c.getInt(c.getColumnIndex(LIKE_NUM));
        note.reply_num = c.getInt(c.getColumnIndex(REPLY_NUM));
        note.liked = c.getInt(c.getColumnIndex(LIKED)) == TRUE;
        note.is_author = c.getInt(c.getColumnIndex(IS_AUTHOR));
        return note;
    }
}
