/*
 * Opens the market.db SQLite database at schema version 10 through one shared helper that is
 * created lazily. On first creation it builds the table described by DownloadTable, and it leaves
 * the existing schema as it is on upgrade or downgrade.
 */
package app.localstore;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.APP;

public class MarketDbHelper extends SQLiteOpenHelper {

    public static MarketDbHelper instance;

    public MarketDbHelper() {
        super(APP.getAppContext(), "market.db", null, 10);
    }

    public static MarketDbHelper getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a helper.
            synchronized (MarketDbHelper.class) {
                if (instance == null) {
                    instance = new MarketDbHelper();
                }
            }
        }

        return instance;
    }

    /**
     * Runs only when the database file has no schema yet.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL(DownloadTable.getCreateTableSql());
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws, so this override lets a file stored with a
     * version above 10 still open.
     */
    @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
