/*
 * Opens the shared "cloud.db" database at schema version 10 using the application context, creates
 * one table from CloudBookDao's statement when the file is new, and does nothing on upgrade.
 */
package app.cloud.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;

public class CloudDbHelper extends SQLiteOpenHelper {

    public CloudDbHelper() {
        super(IreaderApplication.getInstance(), "cloud.db", null, 10);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CloudBookDao.getSQLCreateBookList());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
