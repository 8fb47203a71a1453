package zalverel.account;

import android.app.Activity;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

import java.util.ArrayList;

import zalverel.shelf.ShelfGroup;

/**
 * What follows a change of account, network or shelf: the cloud shelf sync, the stored book
 * recommendation of the sign-in card, the downloads that wait for Wi-Fi, and the plugin
 * packages that could not be rebuilt.
 */
public class AccountSync {

    /** Set when Wi-Fi started the automatic font downloads, so the font page tells the user once. */
    public static volatile boolean wifiAutoDownload;

    /**
     * The user changed: the cloud shelf of the new account is synced quietly. A visitor has no
     * cloud shelf, and autoSync would ask it to log in.
     */
    public static void syncAccount() {
        ShelfGroup.getInstance().clearSyncCache();
        if (Account.getInstance().isLoggedIn()) {
            ShelfGroup.getInstance().autoSync(true);
        }
    }

    /** Backs the shelf up quietly, within the daily limits of the sync. */
    public static void syncBookshelf() {
        ShelfGroup.getInstance().sync(true);
    }

    /** Forgets the stored recommendation of the sign-in card, so a new one is asked for. */
    public static void resetRecBook() {
        SPHelperTemp.getInstance().remove("sp_rec_book_id", "sp_rec_book_name", "sp_rec_book_type",
                "sp_rec_book_listen_book_id");
    }

    /**
     * On Wi-Fi the automatic downloads that have not finished are started; wifiAutoDownload is
     * set when a font download (type 1 or 7) is among them.
     */
    public static void onNetworkChanged() {
        if (Device.getNetType() != DeviceInfor.NET_TYPE_WIFI) {
            return;
        }
        FileDownloadManager manager = FileDownloadManager.getInstance();
        for (int status : new int[]{0, 2}) {
            ArrayList<FileDownload> tasks = manager.getTasks(status);
            for (FileDownload task : tasks) {
                FileDownloadInfor info = task.mFileProperty;
                if (!info.mAutoDownload) {
                    continue;
                }
                manager.start(info.getFilePath());
                if (info.mType == 1 || info.mType == 7) {
                    wifiAutoDownload = true;
                }
            }
        }
    }

    /** The downloaded patch gave no valid package: the download is dropped and the user told. */
    public static void onPatchFailed(FileDownloadInfor info) {
        if (info == null) {
            return;
        }
        FileDownloadManager.getInstance().cancel(info.getFilePath(), true);
        if (!info.mAutoDownload) {
            APP.showToast(R.string.install_fail);
        }
    }

    public static void startDownload(Activity activity, FileDownloadInfor info) {
        zalverel.download.AccountSync.startDownload(activity, info);
    }
}
