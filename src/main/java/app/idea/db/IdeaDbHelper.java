/*
 * Configures idea.db at version 3 and, on creation, runs the table and index SQL supplied by
 * ServerIdeaDao and NoteDao.
 */
package app.idea.db;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.IreaderApplication;

import zalverel.idea2.DatabaseHelperBase;
import app.util2.StringUtils;

public class IdeaDbHelper extends DatabaseHelperBase {

    public static final String DB_NAME = "idea.db";
    public static final int DB_VERSION = 3;

    public IdeaDbHelper(String path) {
        // A blank path gives the bare file name; otherwise the name is appended directly to path,
        // so a directory path must end with a separator.
        super(IreaderApplication.getInstance(), StringUtils.isBlank(path) ? DB_NAME : path + DB_NAME, null,
                DB_VERSION);
    }

    @Override
    public void createTables(SQLiteDatabase db) {
        db.execSQL(ServerIdeaDao.getInstance().getTableSql());
        db.execSQL(ServerIdeaDao.getInstance().getIndexSql());
        db.execSQL(NoteDao.getInstance().getTableSql());
        db.execSQL(NoteDao.getInstance().getIndexSql());
    }

    @Override
    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
