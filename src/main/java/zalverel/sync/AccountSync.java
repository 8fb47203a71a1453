package zalverel.sync;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

import app.localstore.TableInitializer;
import zalverel.plugin.BatchDownloadTask;

/**
 * Start-up and upkeep steps of the shelf and its downloads: the reading statistics tables, the
 * stored shelf recommendation, and a plugin update whose download could not be used.
 */
public class AccountSync {

    public static final String KEY_REC_BOOK_TIME = "sp_rec_book_time";
    public static final String KEY_REC_BOOK_ID = "sp_rec_book_id";
    public static final String KEY_REC_BOOK_NAME = "sp_rec_book_name";
    public static final String KEY_REC_BOOK_TYPE = "sp_rec_book_type";

    /**
     * Makes sure the table of reading durations exists (created once, remembered by
     * TableInitializer).
     */
    public static void initMonthlyDuration() {
        TableInitializer.createReadTimeTable();
    }

    /**
     * Makes sure the table of reading counts exists.
     */
    public static void initEarlyReadTime() {
        TableInitializer.createReadCountTable();
    }

    /**
     * Drops the stored shelf recommendation once it is out of date, so the shelf stops showing it
     * and the next answer stores a new one.
     */
    public static void syncNow() {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        sp.setLong(KEY_REC_BOOK_TIME, 0);
        sp.setInt(KEY_REC_BOOK_ID, 0);
        sp.setString(KEY_REC_BOOK_NAME, "");
        sp.setInt(KEY_REC_BOOK_TYPE, 0);
    }

    /**
     * A downloaded plugin update could not be used (its patch did not give a valid package): its
     * download record is dropped and the update is reported as failed, so it can be asked for
     * again.
     */
    public static void handleDownloadFailure(FileDownloadInfor info) {
        if (info == null) {
            return;
        }
        FileDownloadManager.getInstance().cancel(info.getFilePath(), true);
        BatchDownloadTask.getInstance().markFailed(info.mFileName);
    }
}
