package app.cloud.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * Opens the cloud album database; the album table of the current user is created with it.
 */
public class CloudAlbumDbHelper extends SQLiteOpenHelper {

    public CloudAlbumDbHelper() {
        super(IreaderApplication.getInstance(), CloudAlbumDao.databaseFileName, null, CloudAlbumDao.version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CloudAlbumDao.getSQLCreateBookList());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
