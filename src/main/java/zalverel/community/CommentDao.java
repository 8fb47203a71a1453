package zalverel.community;

/**
 * The table of the user's book comments kept on the device: which book and chapter, the text and
 * when it was written.
 */
public class CommentDao {

    public static final String TABLE_NAME = "community_comment";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_CHAPTER_ID = "chapterId";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_TIME = "time";

    private static final CommentDao instance = new CommentDao();

    public static CommentDao getInstance() {
        return instance;
    }

    public String getTableSql() {
        return "create table if not exists " + TABLE_NAME + " (" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_BOOK_ID + " text, " + COLUMN_CHAPTER_ID + " integer, " + COLUMN_CONTENT + " text, "
                + COLUMN_TIME + " integer)";
    }
}
