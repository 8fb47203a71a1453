package zalverel.community;

/**
 * The table of the books the user talks about in the community ("chat books"): the book and when
 * it was last talked about.
 */
public class ChatBookDao {

    public static final String TABLE_NAME = "community_chat_book";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_BOOK_NAME = "bookName";
    public static final String COLUMN_TIME = "time";

    private static final ChatBookDao instance = new ChatBookDao();

    public static ChatBookDao getInstance() {
        return instance;
    }

    public String getTableSql() {
        return "create table if not exists " + TABLE_NAME + " (" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_BOOK_ID + " text unique, " + COLUMN_BOOK_NAME + " text, " + COLUMN_TIME + " integer)";
    }
}
