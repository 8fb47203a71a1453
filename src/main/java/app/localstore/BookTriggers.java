/*
 * Builds the SQL for two SQLite triggers that fire after a booklist row is deleted. One deletes
 * that book's rows from marklist, matched on markbookid, and the other deletes its rows from
 * highlight, matched on bookid. Bookmarks and highlights therefore go away with their book.
 * createTriggers installs both triggers on the database the caller passes in.
 */
package app.localstore;

import android.database.sqlite.SQLiteDatabase;

/**
 * 图书trigger: 删除图书时同时删除其书签和高亮
 */
public final class BookTriggers {
    public static String highlightTrigger = "BookHightTrigger";
    public static BookTriggers instance;
    public static String bookMarkTrigger = "BookMarkTrigger";
    public static String highlightExtTrigger = "BookHightEXTTrigger";
    /**
     * IF NOT EXISTS lets createTriggers run again on the same database without an error; old.id is
     * the id of the booklist row being deleted.
     */
    public static String markTriggerSql = "CREATE TRIGGER IF NOT EXISTS "
        + bookMarkTrigger
        + " AFTER DELETE ON booklist"
        + " FOR EACH ROW "
        + " BEGIN DELETE FROM marklist"
        + " WHERE markbookid"
        + "= old.id"
        + " ; END";
    public static String highlightTriggerSql =
        "CREATE TRIGGER IF NOT EXISTS "
            + highlightTrigger
            + " AFTER DELETE ON booklist"
            + " FOR EACH ROW "
            + " BEGIN DELETE FROM highlight"
            + " WHERE bookid"
            + "= old.id"
            + " ; END";

    public static BookTriggers getInstance() {
        if (instance == null) {
            instance = new BookTriggers();
        }
        return instance;
    }

    /**
     * The booklist table must already exist, because SQLite rejects CREATE TRIGGER on a missing
     * table and execSQL then throws.
     */
    public void createTriggers(SQLiteDatabase db) {
        db.execSQL(highlightTriggerSql);
        db.execSQL(markTriggerSql);
    }

    public void migrate(SQLiteDatabase db) {
    }
}
