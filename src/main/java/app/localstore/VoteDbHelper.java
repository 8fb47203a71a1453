/*
 * Opens a SQLite database of chapter votes for one user, with a file name built from the uid. When
 * the database is created or upgraded, it runs the two table-creation statements supplied by
 * ChapVoteDb.
 */
package app.localstore;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.IreaderApplication;

import zalverel.idea2.DatabaseHelperBase;
import app.util2.StringUtils;

public class VoteDbHelper extends DatabaseHelperBase {
    public VoteDbHelper(String uid) {
        // For example, uid "42" opens "42chapvote.db", and a uid that StringUtils.isBlank reports
        // as blank opens the shared "chapvote.db".
        super(IreaderApplication.getInstance(),
            !StringUtils.isBlank(uid) ? uid + "chapvote.db" : "chapvote.db", null, 1);
    }

    public void createTables(SQLiteDatabase db) {
        db.execSQL(ChapVoteDb.getInstance().getChapVoteCreateSql());
        db.execSQL(ChapVoteDb.getInstance().getFailVoteCreateSql());
    }

    /**
     * An upgrade only runs the creation statements again; it does not alter tables that already
     * exist.
     */
    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        createTables(database);
    }

    @Override public void onCreate(SQLiteDatabase database) {
        createTables(database);
    }

    @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
