/*
 * Opens cloud books and notebooks in the right reader and re-adds a book to the shelf.
 * openCloudItem picks notebook or book by runtime type. A book either goes to the cartoon opener,
 * resuming from the stored read position, or to the TXT browser activity. addBookToShelfOrCover
 * checks its inputs and the DB record. For types 26 and 27 it refreshes the cover. For other types
 * it removes the shelf entry and re-adds it after a short delay. Every open path casts the context
 * to ActivityBase.
 */
package zalverel.openbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.links.BookShelfCache;
import app.bookshelf.links.BookShelfManager;
import zalverel.cartoon.CartoonBookHelper;
import app.cloud.model.BaseBook;
import zalverel.permission.PermissionUtils;
import app.chm.reader.BaseBookReader;
import app.util2.StorageUtil;

public class OpenBookUtil {
    public static final String TAG = "OpenBookUtil";
    /**
     * BaseBook types other than these two are ignored.
     */
    public static void openCloudItem(BaseBook item, Context context, int requestCode) {
        if(item instanceof CloudNotebookBean) {
            openNotebook((CloudNotebookBean) item, context, requestCode);
        } else if(item instanceof CloudBook) {
            openCloudBook((CloudBook) item, context, requestCode);
        }
    }

    public static boolean addBookToShelf(Activity activity, int bookId, String path, int type) {
        return addBookToShelfOrCover(activity, bookId, path, type, false);
    }

    public static boolean addBookToShelfOrCover(Activity activity, int bookId, String path, int type, boolean removeOld) {
        if(activity == null) return false;
        // Rejects a null path and any path inside the app's own package directory.
        if(path == null || path.contains("com.vellelor.cata.bkyd")) return false;

        if(PermissionUtils.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
            return false;
        }

        DBAdapter db = DBAdapter.getInstance();
        // A negative type means the lookup uses the id alone.
        BookItem item = type >= 0 ? db.queryBookID(bookId, type) : db.queryBookID(bookId);

        // When bookId is 0 or no record exists, the method falls to the else branch, which
        // requests storage permission.
        if(bookId != 0 && item != null) {
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast(R.string.network_invalid);
                return true;
            }
            if (type == 27 || type == 26) {
                //下载最新封面
                if (!TextUtils.isEmpty(item.mPicUrl) && !TextUtils.isEmpty(item.mCoverPath)) {
                    // Moves the cover path onto the current storage root, keeping everything from
                    // the first "iReader" on. For example, "/a/b/iReader/covers/x.jpg" with root
                    // "/r/" becomes "/r/iReader/covers/x.jpg".
                    String root = StorageUtil.getRootPath();
                    String oldPath = item.mCoverPath;
                    String temPath;
                    int size = oldPath.indexOf("iReader");
                    temPath = oldPath.substring(size);
                    item.mCoverPath = root + temPath;
                    VolleyLoader.getInstance().get(item.mPicUrl, item.mCoverPath, new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                        }

                        @Override
                        public void onResponse(ImageContainer container, boolean isImmediate) {
                            APP.sendEmptyMessage(10110);
                        }
                    });
                    // The new path is saved right away, while the download finishes later. Message
                    // 10110 is sent only after the image arrives, and a download error is silently
                    // ignored.
                    db.updateBook(item);
                }
                // In the cover branch the result is false even though a refresh may have started.
                return false;
            } else {
                try {
                    APP.showProgressDialog("");
                    // For type 5, book data is deleted through deleteBook unless removeOld is
                    // set.
                    if (type == 5 && !removeOld) {
                        BaseBookReader.deleteBook(item);
                    }
                    // The shelf entry is deleted before the delayed re-add below, so the book
                    // comes back as a fresh entry.
                    DBAdapter.getInstance().deleteShelfItemBookById(bookId);
                    APP.sendEmptyMessage(10110);
                    // The re-add and the dialog dismissal run 200 ms later on the current handler.
                    // If an exception is thrown before this point, the method returns false and
                    // the dialog opened above is left showing.
                    APP.getCurrHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            PluginRely.addToBookShelf(bookId);
                            APP.hideProgressDialog();
                        }
                    }, 200);
                } catch (Exception e) {
                    LOG.E(TAG, "addToBookShelf error: " + bookId, e);
                    return false;
                }
                return true;
            }
        } else {
            PermissionUtils.requestStoragePermission(activity);
        }
        return true;
    }

    public static void openCloudBook(CloudBook item, Context context, int requestCode) {
        if(CartoonBookHelper.isTypeTwo(item.mResType)) {
            BookItem localItem = DBAdapter.getInstance().queryBookID(item.mBookId);
            if(localItem != null) {
                // The stored read position is split into two ints, which are passed as the chapter
                // and page arguments of openCartoon.
                int[] params = CartoonBookHelper.parseOpenPosition(localItem.mReadPosition);
                CartoonBookHelper.openCartoon(item.mBookId, params[0], params[1], requestCode);
            } else {
                // With no local record, the cartoon opens at the book's latest chapter id, page 1.
                CartoonBookHelper.openCartoon(item.mBookId, item.mLastestCid, 1, requestCode);
            }
        } else {
            Intent intent = new Intent(context, Activity_BookBrowser_TXT.class);
            intent.putExtra("FilePath", item.getFilePath());
            ((ActivityBase) context).startActivityForResult(intent, requestCode);
        }
        // Runs for both branches, so context must be an ActivityBase even on the cartoon path.
        Util.overridePendingTransition((ActivityBase) context, 0, 0);
        // Only non-cartoon books not already in the shelf cache are handed to BookShelfManager.
        if (!BookShelfCache.getInstance().contains(String.valueOf(item.mBookId))) {
            if (!CartoonBookHelper.isTypeTwo(item.mResType)) {
                BookShelfManager.getInstance().putBook(String.valueOf(item.mBookId));
            }
        }
    }

    public static void openNotebook(CloudNotebookBean item, Context context, int requestCode) {
        ActivityBase activityBase = (ActivityBase) context;
        ActivityBookBrowserNotebook.start(activityBase, item.getFilePath());
        Util.overridePendingTransition(activityBase, 0, 0);
    }
}
